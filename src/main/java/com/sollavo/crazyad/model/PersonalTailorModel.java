/*
 * Describes one entry of a list fetched from the server. getModelListByJson parses that list from
 * a reply, and the Parcelable pair moves single entries between Android components. writeToParcel
 * and CREATOR must keep the same field order.
 */
package com.sollavo.crazyad.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalTailorModel extends BaseModel<PersonalTailorModel> implements
		Parcelable {
	/**
	 * List type used by getModelListByJson.
	 */
	private static Type sType = new TypeToken<List<PersonalTailorModel>>() {
	}.getType();

	/**
	 * Unlike the other string fields it has no default, so it stays null until it is parsed or
	 * read back from a parcel.
	 */
	private String id;
	private String userId = "";
	private String code = "";
	private String picUrl = "";
	private String content = "";
	private long effectTime;
	private String price = "";
	private String contact = "";
	private int status;
	private String pageUrl = "";
	private long createTime;
	private int praiseNum = 0;

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	public String getContact() {
		return contact;
	}

	public String getContent() {
		return content;
	}

	public long getEffectTime() {
		return effectTime;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns an empty list when json is null or has no "data" key. Otherwise the "data" value is
	 * taken as text and parsed as a list. The method uses no instance state, but it is still an
	 * instance method, so callers need some instance to call it.
	 */
	public List<PersonalTailorModel> getModelListByJson(JSONObject json)
			throws JSONException {
		List<PersonalTailorModel> tailors = new ArrayList<PersonalTailorModel>();
		if (json != null && json.has("data")) {
			String jsonStr = json.getString("data");
			tailors = gson.fromJson(jsonStr, sType);
		}

		return tailors;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public int getPraiseNum() {
		return praiseNum;
	}

	public String getPrice() {
		return price;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setEffectTime(long effectTime) {
		this.effectTime = effectTime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The order here is the wire format; createTime comes before pageUrl, and CREATOR reads in
	 * exactly this sequence.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(userId);
		dest.writeString(code);
		dest.writeString(picUrl);
		dest.writeString(content);
		dest.writeLong(effectTime);
		dest.writeString(price);
		dest.writeString(contact);
		dest.writeInt(status);
		dest.writeLong(createTime);
		dest.writeString(pageUrl);
		dest.writeInt(praiseNum);
	}

	public static final Parcelable.Creator<PersonalTailorModel> CREATOR = new Parcelable.Creator<PersonalTailorModel>() {
		@Override
		public PersonalTailorModel createFromParcel(Parcel parcel) {
			PersonalTailorModel model = new PersonalTailorModel();
			// read in the same order as writeToParcel
			model.setId(parcel.readString());
			model.setUserId(parcel.readString());
			model.setCode(parcel.readString());
			model.setPicUrl(parcel.readString());
			model.setContent(parcel.readString());
			model.setEffectTime(parcel.readLong());
			model.setPrice(parcel.readString());
			model.setContact(parcel.readString());
			model.setStatus(parcel.readInt());
			model.setCreateTime(parcel.readLong());
			model.setPageUrl(parcel.readString());
			// No setter exists for praiseNum, so the nested class assigns the field directly.
			model.praiseNum = parcel.readInt();

			return model;
		}

		@Override
		public PersonalTailorModel[] newArray(int size) {
			return new PersonalTailorModel[size];
		}
	};

}
