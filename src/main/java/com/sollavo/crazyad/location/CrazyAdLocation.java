/*
 * Holds one location fix (coordinates, accuracy, provider, time and the administrative address
 * parts) and moves it between Android components as a Parcelable. writeToParcel and readFromParcel
 * walk the same eleven fields in the same order, and CREATOR builds new instances through the
 * protected Parcel constructor. equals and hashCode cover the same eleven fields, so two fixes
 * match only when every field matches.
 */
package com.sollavo.crazyad.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ClassName : CrazyAdLocation 
 * Description : 百度定位接口返回的地理位置描述
 */
public class CrazyAdLocation implements Parcelable{
	/**
	 * Latitude and longitude are boxed Doubles, so either can be null; they go through
	 * writeValue/readValue, which carry a type tag and keep null as null.
	 */
	private Double mGeoLat; // 纬度
	private Double mGeoLng; // 经度
	private String mCityCode; //	城市编码
	private String mDesc; //poi信息
	private String mTime; //	时间
	private float mAccuracy; //百度api返回的坐标精确度
	private String mProvider; //定位方式
	private String mProvince; //	省份
	private String mCity; //城市
	private String mDistrict; //	区域
	private String mAdCode; //	行政区代码
	
	public static final Parcelable.Creator<CrazyAdLocation> CREATOR = new Parcelable.Creator<CrazyAdLocation>(){

		@Override
		public CrazyAdLocation createFromParcel(Parcel source) {
			return new CrazyAdLocation(source);
		}

		@Override
		public CrazyAdLocation[] newArray(int size) {
			return new CrazyAdLocation[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**从 Parcelable 中读对象*/
	protected CrazyAdLocation(Parcel in) {
		// Delegates so the field order lives in one place; readFromParcel is also public, so an
		// existing instance can be refilled.
		readFromParcel(in);
	}
	
	/** 一定要提供一个 空参的 构造 */
	public CrazyAdLocation(){}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the read order in readFromParcel; adding, removing or moving a
		// field on one side alone shifts every later value. A null string field is written as "",
		// so after a round trip a field that was null reads back as an empty string, and equals
		// then treats the copy as different from the source.
		dest.writeValue(mGeoLat);
		dest.writeValue(mGeoLng);
		dest.writeString(mCityCode!=null?mCityCode:"");
		dest.writeString(mDesc!=null?mDesc:"");
		dest.writeString(mTime!=null?mTime:"");
		dest.writeFloat(mAccuracy);
		dest.writeString(mProvider!=null?mProvider:"");
		dest.writeString(mProvince!=null?mProvince:"");
		dest.writeString(mCity!=null?mCity:"");
		dest.writeString(mDistrict!=null?mDistrict:"");
		dest.writeString(mAdCode!=null?mAdCode:"");
	}

	public void readFromParcel(Parcel source){
		// A null class loader is enough because Double is a platform class; a value written as
		// null comes back as null, so the cast can yield null.
		mGeoLat = (Double) source.readValue(null);
		mGeoLng = (Double) source.readValue(null);
		mCityCode = source.readString();
		mDesc = source.readString();
		mTime = source.readString();
		mAccuracy = source.readFloat();
		mProvider = source.readString();
		mProvince = source.readString();
		mCity = source.readString();
		mDistrict = source.readString();
		mAdCode = source.readString();
	}

	@Override
	public String toString() {
		return "CrazyAdLocation [mGeoLat=" + mGeoLat
				+ ", mGeoLng=" + mGeoLng
				+ ", mCityCode=" + mCityCode
				+ ", mDesc=" + mDesc
				+ ", mTime=" + mTime
				+ ", mAccuracy=" + mAccuracy
				+ ", mProvider=" + mProvider
				+ ", mProvince=" + mProvince
				+ ", mCity=" + mCity
				+ ", mDistrict=" + mDistrict
				+ ", mAdCode=" + mAdCode + "]";
	}

	@Override
	public boolean equals(Object object) {
		if(this == object){
			return true;
		}
		if(object == null){
			return false;
		}
		if(getClass() != object.getClass()){
			return false;
		}
		CrazyAdLocation location = (CrazyAdLocation) object;
		// Accuracy is compared by its bit pattern, so NaN matches NaN while 0.0f and -0.0f do not;
		// hashCode folds in the same bits, which keeps the two consistent.
		if(Float.floatToIntBits(mAccuracy) !=  Float.floatToIntBits(location.mAccuracy)){
			return false;
		}
		// Each remaining field treats two nulls as equal and a null against a non-null as
		// different.
		if(mAdCode == null){
			if(location.mAdCode != null){
				return false;
			}
		}else if(!mAdCode.equals(location.mAdCode)){
			return false;
		}
		if(mCity == null){
			if(location.mCity != null){
				return false;
			}
		}else if(!mCity.equals(location.mCity)){
			return false;
		}
		if(mCityCode == null){
			if(location.mCityCode != null){
				return false;
			}
		}else if(!mCityCode.equals(location.mCityCode)){
			return false;
		}if(mDesc == null){
			if(location.mDesc != null){
				return false;
			}
		}else if(!mDesc.equals(location.mDesc)){
			return false;
		}if(mDistrict == null){
			if(location.mDistrict != null){
				return false;
			}
		}else if(!mDistrict.equals(location.mDistrict)){
			return false;
		}if(mGeoLat == null){
			if(location.mGeoLat != null){
				return false;
			}
		}else if(!mGeoLat.equals(location.mGeoLat)){
			return false;
		}if(mGeoLng == null){
			if(location.mGeoLng != null){
				return false;
			}
		}else if(!mGeoLng.equals(location.mGeoLng)){
			return false;
		}if(mProvider == null){
			if(location.mProvider != null){
				return false;
			}
		}else if(!mProvider.equals(location.mProvider)){
			return false;
		}if(mProvince == null){
			if(location.mProvince != null){
				return false;
			}
		}else if(!mProvince.equals(location.mProvince)){
			return false;
		}if(mTime == null){
			if(location.mTime != null){
				return false;
			}
		}else if(!mTime.equals(location.mTime)){
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same fields in the same order as equals; for example, with mAccuracy 0 and only
		// mAdCode set, the value is 31*31 + mAdCode.hashCode(), then multiplied by 31 nine more
		// times with int overflow.
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(mAccuracy);
		result = prime * result + ((mAdCode == null) ? 0 : mAdCode.hashCode());
		result = prime * result + ((mCity == null) ? 0 : mCity.hashCode());
		result = prime * result + ((mCityCode == null) ? 0:mCityCode.hashCode());
		result = prime * result + ((mDesc == null) ? 0 : mDesc.hashCode());
		result = prime * result + ((mDistrict == null) ? 0 : mDistrict.hashCode());
		result = prime * result + ((mGeoLat == null) ? 0  : mGeoLat.hashCode());
		result = prime * result + ((mGeoLng == null) ? 0 : mGeoLng.hashCode());
		result = prime * result + ((mProvider == null) ? 0 : mProvider.hashCode());
		result = prime * result + ((mProvince == null) ? 0 : mProvince.hashCode());
		result = prime * result + ((mTime == null) ? 0 : mTime.hashCode());
		return result;
	}
	
	
	
}
