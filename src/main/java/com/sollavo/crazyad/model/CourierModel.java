/*
 * Represents a courier account record whose JSON keys are upper-case names mapped to fields by
 * @SerializedName. getModelFromJson parses a single courier, unwrapping a data member when the
 * string has one, while getModelListByJson reads a data array into a list; both use the Gson
 * shared from BaseModel. The Parcelable methods carry the same twenty fields in one fixed order so
 * a courier can be handed between Android components.
 */
package com.sollavo.crazyad.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.sollavo.crazyad.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName : CourierModel 
 * Description :
 * {
    
    "ACCOUNT": "acc",  账号
    "PWD": "pwd",  密码
    "NAME": "name", 姓名
    "IDENTITY_NO": "1111111",  身份证
    "COMPANY": "company", 公司
    "PHOTOURL": "url",       头像
    "PICTUREURL": "fururl",  上传头像
    "PHONE": "1234567",   电话
    "BASEPRICE": "1000", 基础广告币
    "EXTENDPRICE": "500", 延期广告币
    "CITY": "beijing",  城市
    "INTRO": "intro",   自我介绍
    "GRADE": "0",  等级
    "BD_USER_ID": "baiduid", 百度推送取到的userId
    "BD_CHN_ID": "channelid",  
    "STATUS": "0",   状态
    "ORDER_NUM": "0",  订单量
    "BALANCE": "100",   余额
    "CREATE_TIME":  "2015-11-11 14:01:01",   时间
    "ID": "10"    
}
 */
public class CourierModel extends BaseModel<CourierModel> implements Parcelable {

	/**
	 * Keys absent from the JSON leave a field at its initializer: "" for the strings and 0 for the
	 * int fields id, grade and status.
	 */
	@SerializedName("ID")
	private int id;
	@SerializedName("ACCOUNT")
	private String account = "";
	@SerializedName("PWD")
	private String pwd = "";
	@SerializedName("NAME")
	private String name = "";
	@SerializedName("IDENTITY_NO")
	private String identityNo = "";
	@SerializedName("COMPANY")
	private String company = "";
	@SerializedName("PHOTOURL")
	private String photoUrl = "";
	@SerializedName("PICTUREURL")
	private String pictureUrl = "";
	@SerializedName("PHONE")
	private String phone = "";
	@SerializedName("BASEPRICE")
	private String basePrice = "";
	@SerializedName("EXTENDPRICE")
	private String extendPrice = "";
	@SerializedName("CITY")
	private String city = "";
	@SerializedName("INTRO")
	private String intro = "";
	/**
	 * GRADE, STATUS and ID are ints while other numeric-looking values such as BASEPRICE, BALANCE
	 * and ORDER_NUM stay strings, so only those three must parse as integers.
	 */
	@SerializedName("GRADE")
	private int grade;
	@SerializedName("ORDER_NUM")
	private String orderNum = "";
	@SerializedName("BD_USER_ID")
	private String bdUserId = "";
	@SerializedName("BD_CHN_ID")
	private String bdChnId = "";
	@SerializedName("STATUS")
	private int status;
	@SerializedName("BALANCE")
	private String balance = "";
	@SerializedName("CREATE_TIME")
	private String createTime = "";
	
	public String getBasePrice() {
		return basePrice;
	}

	public String getCity() {
		return city;
	}

	public String getCompany() {
		return company;
	}

	

	public String getExtendPrice() {
		return extendPrice;
	}

	public int getGrade() {
		return grade;
	}

	public int getId() {
		return id;
	}

	public String getIntro() {
		return intro;
	}

	public String getName() {
		return name;
	}

	public String getOrderNum() {
		return orderNum;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	/**
	 * Gson calls this no-argument constructor, so the field initializers run before JSON values
	 * are applied.
	 */
	public CourierModel(){
		
	}
	
	public static CourierModel getModelFromJson(String json) throws JSONException{
		CourierModel mModel = new CourierModel();
		// Blank or null input returns the new empty model, with every string field "" and every
		// int 0.
		if(Utils.isNotBlankString(json)){
			// 有 data 字段时取其内容，否则按原串解析
			try {
				// If the text is a JSON object with a data member, that member's text replaces
				// json; otherwise the exception is swallowed and the original text is parsed
				// directly. For example {"data":{"ID":10}} parses the inner object, while
				// {"ID":10} is parsed as is.
				JSONObject jsonObject = new JSONObject(json);
				json = jsonObject.getString("data");
			}catch (Exception e){
			}

			mModel = gson.fromJson(json, CourierModel.class);
		}

		return mModel;
	}
	
	private static Type sType = new TypeToken<List<CourierModel>>(){}.getType();
	
	public static List<CourierModel> getModelListByJson(JSONObject obj)
			throws JSONException {
		List<CourierModel> mModels = new ArrayList<CourierModel>();
		// A null obj or no data key gives an empty list; unlike getModelFromJson, data is not
		// optional here and must hold the list itself.
		if (obj != null && obj.has("data")) {
			String result = obj.getString("data");
			mModels = gson.fromJson(result, sType);
		}
		return mModels;
	}
	
	public static final Parcelable.Creator<CourierModel> CREATOR = new Parcelable.Creator<CourierModel>() {
		// Setters run in the order writeToParcel writes: int id, twelve strings, int grade, three
		// strings, int status, two strings; any change has to be mirrored on both sides.
		public CourierModel createFromParcel(Parcel in) {
			CourierModel mModel = new CourierModel();
			mModel.setId(in.readInt());
			mModel.setAccount(in.readString());
			mModel.setPwd(in.readString());
			mModel.setName(in.readString());
			mModel.setIdentityNo(in.readString());
			mModel.setCompany(in.readString());
			mModel.setPhotoUrl(in.readString());
			mModel.setPictureUrl(in.readString());
			mModel.setPhone(in.readString());
			mModel.setBasePrice(in.readString());
			mModel.setExtendPrice(in.readString());
			mModel.setCity(in.readString());
			mModel.setIntro(in.readString());
			mModel.setGrade(in.readInt());
			mModel.setOrderNum(in.readString());
			mModel.setBdUserId(in.readString());
			mModel.setBdChnId(in.readString());
			mModel.setStatus(in.readInt());
			mModel.setBalance(in.readString());
			mModel.setCreateTime(in.readString());
			return mModel;
		}

		public CourierModel[] newArray(int size) {
			return new CourierModel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order matches createFromParcel; a string set to null through a setter is written as null
		// and read back as null.
		dest.writeInt(id);
		dest.writeString(account);
		dest.writeString(pwd);
		dest.writeString(name);
		dest.writeString(identityNo);
		dest.writeString(company);
		dest.writeString(photoUrl);
		dest.writeString(pictureUrl);
		dest.writeString(phone);
		dest.writeString(basePrice);
		dest.writeString(extendPrice);
		dest.writeString(city);
		dest.writeString(intro);
		dest.writeInt(grade);
		dest.writeString(orderNum);
		dest.writeString(bdUserId);
		dest.writeString(bdChnId);
		dest.writeInt(status);
		dest.writeString(balance);
		dest.writeString(createTime);
	}
	
	

	public void setAccount(String account) {
		this.account = account;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public void setBasePrice(String basePrice) {
		this.basePrice = basePrice;
	}

	public void setBdChnId(String bdChnId) {
		this.bdChnId = bdChnId;
	}

	public void setBdUserId(String bdUserId) {
		this.bdUserId = bdUserId;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setExtendPrice(String extendPrice) {
		this.extendPrice = extendPrice;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIdentityNo(String identityNo) {
		this.identityNo = identityNo;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrderNum(String orderNum) {
		this.orderNum = orderNum;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	
	
	
}
