// Stand-in for the Baidu Map SDK (not served as a jar that runs here): the address and places found at a point.
package com.baidu.mapapi.search.geocode;

import java.util.List;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
	private final LatLng mLocation;
	private final String mAddress;
	private final AddressComponent mAddressDetail;
	private final List<PoiInfo> mPoiList;

	public static class AddressComponent {
		public String city;
		public String street;
	}

	ReverseGeoCodeResult(LatLng location, String address, AddressComponent addressDetail,
			List<PoiInfo> poiList) {
		mLocation = location;
		mAddress = address;
		mAddressDetail = addressDetail;
		mPoiList = poiList;
	}

	public LatLng getLocation() {
		return mLocation;
	}

	public String getAddress() {
		return mAddress;
	}

	public AddressComponent getAddressDetail() {
		return mAddressDetail;
	}

	public List<PoiInfo> getPoiList() {
		return mPoiList;
	}
}
