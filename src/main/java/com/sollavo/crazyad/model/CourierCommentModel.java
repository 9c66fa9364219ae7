/*
 * Holds one rating a user left for a courier (grade, comment text, phone, creation time), parsed
 * from the data array of a server response and passed between components as a Parcelable.
 * writeToParcel and CREATOR handle the same seven values in the same order, and CREATOR rebuilds
 * the object through its setters.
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

/**
 * ClassName : CourierCommentModel 
 */
public class CourierCommentModel extends BaseModel<CourierCommentModel> implements Parcelable {

	private int id;
	private String expressId = "";
	private String userId = "";
	private String userPhone = "";
	private int grade;
	private String comment = "";
	private long createTime;

	
	/**
	 * Built once and reused by every call to getModelListByJson so Gson creates
	 * CourierCommentModel elements.
	 */
	private static Type sType = new TypeToken<List<CourierCommentModel>>(){}.getType();
	
	public static List<CourierCommentModel> getModelListByJson(JSONObject obj)
			throws JSONException {
		// A null obj or one without a data key returns this empty list instead of throwing.
		List<CourierCommentModel> mModels = new ArrayList<CourierCommentModel>();
		if (obj != null && obj.has("data")) {
			String result = obj.getString("data");
			mModels = gson.fromJson(result, sType);
		}
		return mModels;
	}
	
	public static final Parcelable.Creator<CourierCommentModel> CREATOR = new Parcelable.Creator<CourierCommentModel>() {
		// Reads an int, three strings, an int, a string and a long: the exact sequence
		// writeToParcel writes, so changing one side alone shifts every later read.
		public CourierCommentModel createFromParcel(Parcel in) {
			CourierCommentModel mModel = new CourierCommentModel();
			mModel.setId(in.readInt());
			mModel.setExpressId(in.readString());
			mModel.setUserId(in.readString());
			mModel.setUserPhone(in.readString());
			mModel.setGrade(in.readInt());
			mModel.setComment(in.readString());
			mModel.setCreateTime(in.readLong());
			return mModel;
		}

		public CourierCommentModel[] newArray(int size) {
			return new CourierCommentModel[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(expressId);
		dest.writeString(userId);
		dest.writeString(userPhone);
		dest.writeInt(grade);
		dest.writeString(comment);
		dest.writeLong(createTime);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public String getComment() {
		return comment;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getGrade() {
		return grade;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setExpressId(String expressId) {
		this.expressId = expressId;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

}
