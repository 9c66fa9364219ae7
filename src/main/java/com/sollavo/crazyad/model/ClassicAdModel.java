/*
 * Describes one quiz ad (content, question and answer, reward, publish and answer counts,
 * advertiser details, link and location) as parsed from server JSON and passed between Android
 * components as a Parcelable. getModelListByJson reads the adInfo array through the shared Gson,
 * and writeToParcel and CREATOR must agree on the order of the twenty parceled values. position
 * and isAnswerCorrect are set by callers after parsing.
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
 * ClassName : ClassicAdModel 
 */
public class ClassicAdModel extends BaseModel<ClassicAdModel> implements Parcelable {
	private String adId = "";
	private String title = "";
	private String pic = "";
	/** 内容*/
	private String content = "";
	/** 问题 */
	private String question = "";
	/** 问题类型*/
	private String questionType = "";
	/** 答案*/
	private String answer = "";
	/** 广告币*/
    private String price = "0";
	/** 总投放量*/
	private int totalPublish = 0;
	/** 抢答数*/
	private int totalAnswers = 0;
	/** 商家名称 */
	private String firmName = "";
	/** 商家地址 */
	private String firmAddr = "";
	/** 商家注册电话 */
	private String firmPhone = "";
	/** 工种类型*/
	private String jobType = "";
	/** 性别类型*/
	private String sex = "";
	/** 广告网页链接*/
	private String linkURL = "";
	/**
	 * Unlike the string fields above, these two have no default, so they stay null unless the JSON
	 * supplies them; Parcel accepts null strings.
	 */
	private String locationX;
	private String locationY;
	private int score;
	/** 类型：阳光币普通(1)、共享币(2)、阳光币追加(3)*/
	private int rewardsType;
	
	/**
	 * Not written to the parcel, so a copy built by CREATOR starts with 0 here; the same holds for
	 * position.
	 */
	private int isAnswerCorrect;
	
	/**
	 * Concrete list type so Gson builds ClassicAdModel elements.
	 */
	private static Type type = new TypeToken<List<ClassicAdModel>>(){}.getType();

    /** 用于知道是第几个Item正在回答问题*/
    private int position = 0;
	/**
	 * 解析 adInfo 字段中的广告列表
	 */
	public List<ClassicAdModel> getModelListByJson(JSONObject obj)
			throws JSONException {
		// A null obj or an object without adInfo returns this empty list rather than throwing.
		List<ClassicAdModel> mModels = new ArrayList<ClassicAdModel>();
		if (obj != null && obj.has("adInfo")) {
			String result = obj.getString("adInfo");
			mModels = gson.fromJson(result, type);
		}
		return mModels;
	}	/**
	 * 从 Parcelable 中读对象
	 */
	public static final Parcelable.Creator<ClassicAdModel> CREATOR = new Parcelable.Creator<ClassicAdModel>() {
		public ClassicAdModel createFromParcel(Parcel in) {
			// Fields are read back in exactly the order writeToParcel wrote them (positions 0 to
			// 19 there); a mismatch would assign values to the wrong fields or read ints where
			// strings were written.
			ClassicAdModel mModel = new ClassicAdModel();
			mModel.adId = in.readString();
			mModel.title = in.readString();
			mModel.pic = in.readString();
			mModel.content = in.readString();
			mModel.question = in.readString();
			mModel.questionType = in.readString();
			mModel.answer = in.readString();
			mModel.price = in.readString();
			mModel.totalPublish = in.readInt();
			mModel.totalAnswers = in.readInt();
			mModel.firmName = in.readString();
			mModel.firmAddr = in.readString();
			mModel.firmPhone = in.readString();
			mModel.jobType = in.readString();
			mModel.sex = in.readString();
			mModel.linkURL = in.readString();
			mModel.locationX = in.readString();
			mModel.locationY = in.readString();
            mModel.score = in.readInt();
            mModel.rewardsType = in.readInt();
			return mModel;
		}

		public ClassicAdModel[] newArray(int size) {
			return new ClassicAdModel[size];
		}
	};
	/**
	 * 将数据写入 Parcelable 中
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The trailing numbers mark each value's position in the parcel; createFromParcel relies
		// on this order, so a new field has to be added at the same place on both sides.
		dest.writeString(adId);		// 0
		dest.writeString(title);	// 1
		dest.writeString(pic);		// 2
		dest.writeString(content);	// 3
		dest.writeString(question);	// 4
		dest.writeString(questionType);// 5 
		dest.writeString(answer);	// 6
		dest.writeString(price);	// 7
		dest.writeInt(totalPublish);	// 8
		dest.writeInt(totalAnswers);	// 9
		dest.writeString(firmName);	// 10
		dest.writeString(firmAddr);	// 11
		dest.writeString(firmPhone);	// 12
		dest.writeString(jobType);	// 13
		dest.writeString(sex);		// 14
		dest.writeString(linkURL);	// 15
		dest.writeString(locationX);// 16
		dest.writeString(locationY);// 17
		dest.writeInt(score);	// 18
        dest.writeInt(rewardsType);// 19
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * 获取AdId
	 * @return AdId
	 */
	public String getAdId() {
		return adId;
	}

	/**
	 * 获取Answer
	 * @return Answer
	 */
	public String getAnswer() {
		return answer;
	}	

	/**
	 * 获取FirmAddr
	 * @return FirmAddr
	 */
	public String getFirmAddr() {
		return firmAddr;
	}	

	/**
	 * 获取FirmName
	 * @return FirmName
	 */
	public String getFirmName() {
		return firmName;
	}

	/**
	 * 获取FirmPhone
	 * @return FirmPhone
	 */
	public String getFirmPhone() {
		return firmPhone;
	}
	/**
	 * 获取LinkUrl
	 * @return LinkUrl
	 */
	public String getLinkUrl() {
		return linkURL;
	}

	/**
	 * 获取LocationX
	 * @return LocationX
	 */
	public String getLocationX() {
		return locationX;
	}

	/**
	 * 获取LocationY
	 * @return LocationY
	 */
	public String getLocationY() {
		return locationY;
	}

	/**
	 * 获取Pic
	 * @return Pic
	 */
	public String getPic() {
		return pic;
	}
	/**
	 * 获取Price
	 * @return Price
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * 获取Question
	 * @return Question
	 */
	public String getQuestion() {
		return question;
	}

	/**
	 * 获取QuestionType
	 * @return QuestionType
	 */
	public String getQuestionType() {
		return questionType;
	}

	/**
	 * 获取TotalAnswers
	 * @return TotalAnswers
	 */
	public int getTotalAnswers() {
		return totalAnswers;
	}

	/**
	 * 获取TotalPublish
	 * @return TotalPublish
	 */
	public int getTotalPublish() {
		return totalPublish;
	}
	
	/**
	 * 是否答题正确
	 */
	public int getIsAnswerCorrect() {
		return isAnswerCorrect;
	}
	
	public void setIsAnswerCorrect(int isAnswerCorrect) {
		this.isAnswerCorrect = isAnswerCorrect;
	}

    public int getRewardsType() {
        return rewardsType;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
