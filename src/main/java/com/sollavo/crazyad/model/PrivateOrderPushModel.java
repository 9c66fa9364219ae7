/*
 * Describes a pushed private-order message. getModelFromJson builds it from the push text, and the
 * Parcelable pair passes it between Android components, with the field order shared by
 * writeToParcel and CREATOR.
 */
package com.sollavo.crazyad.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;
import com.sollavo.crazyad.utils.Utils;

import java.lang.reflect.Type;
import java.util.List;

public class PrivateOrderPushModel extends
		BaseModel<PrivateOrderPushModel>  implements Parcelable {
	private static Type sType = new TypeToken<List<PrivateOrderPushModel>>() {
	}.getType();

	private String content="";
	private String title="";
	private String mapLon="";
	private String firmName="";
	private String address="";
	private String mdn="";
	private String mapLat="";
	private String orderId="";


	public PrivateOrderPushModel() {}

	
	/**
	 * Returns null for both blank text and text that fails to parse, unlike the other models here,
	 * which return default instances; callers must check for null.
	 */
	public static PrivateOrderPushModel getModelFromJson(String json) {
		PrivateOrderPushModel model = null;
		if (Utils.isNotBlankString(json)) {
			try {
				model = gson.fromJson(json,
						PrivateOrderPushModel.class);
			} catch (Exception e) {
				return null;
			}
		}

		return model;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	public String getFirmName() {
		return firmName;
	}


	public String getOrderId() {
		return orderId;
	}


	/**
	 * CREATOR reads the fields back in this same order; reordering either side shifts every later
	 * field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(content);
		dest.writeString(title);
		dest.writeString(mapLon);
		dest.writeString(firmName);
		dest.writeString(address);
		dest.writeString(mdn);
		dest.writeString(mapLat);
		dest.writeString(orderId);
	}
	
	public static final Parcelable.Creator<PrivateOrderPushModel> CREATOR = new Parcelable.Creator<PrivateOrderPushModel>() {
		@Override
		public PrivateOrderPushModel createFromParcel(Parcel parcel) {
			PrivateOrderPushModel model = new PrivateOrderPushModel();
			// Fields are assigned directly because the class has no setters; a null written by
			// writeToParcel comes back as null, not as the "" default.
			model.content = parcel.readString();
			model.title = parcel.readString();
			model.mapLon = parcel.readString();
			model.firmName= parcel.readString();
			model.address= parcel.readString();
			model.mdn= parcel.readString();
			model.mapLat= parcel.readString();
			model.orderId= parcel.readString();
			return model;
		}

		@Override
		public PrivateOrderPushModel[] newArray(int size) {
			return new PrivateOrderPushModel[size];
		}
	};
}
