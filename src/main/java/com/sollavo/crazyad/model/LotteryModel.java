/*
 * Describes one lottery draw, filled from server JSON by Gson or rebuilt from a Parcel when passed
 * between Android components. getModelListByJson turns a reply's data value into a list.
 * writeToParcel and CREATOR carry thirteen fields, and the reader must consume them in the
 * writer's order. agentId, playerNum and logUserPlayNum can be set and are parcelled, but they
 * have no getters here.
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

public class LotteryModel extends BaseModel<LotteryModel> implements Parcelable {

    private static Type sType = new TypeToken<List<LotteryModel>>(){}.getType();

    /**
     * Unlike the string fields below, this has no default, so it is null until JSON or a parcel
     * supplies it.
     */
    private String id;//抽奖编号
    private String agentId = ""; //抽奖发起人Id
    private String title = ""; //抽奖标题
    private float price;
    private int type;
    private int status;
    private String picUrl = ""; //奖品图片
    private String content = ""; //奖品内容

    private int prizeNum; //奖品数量

    private int playerNum; //玩家数量

    private int logUserPlayNum; //当前用户参与次数

    private long endTime; //开奖时间

    private long crateTime; //创建时间



    /**
     * Returns an empty list when json is null or has no data key. Otherwise Gson parses data's
     * JSON text with sType, so a data value that is not an array makes Gson throw.
     */
    public static List<LotteryModel> getModelListByJson(JSONObject json) throws JSONException {
        List<LotteryModel> re = new ArrayList<>();
        if (json != null && json.has("data")) {
            String listStr = json.getString("data");
            re = gson.fromJson(listStr, sType);
        }
        return re;

    }



    public String getContent() {
        return content;
    }

    /**
     * Named for the creation time but backed by the crateTime field; setCreateTime writes the same
     * field.
     */
    public long getCreateTime() {
        return crateTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getId() {
        return id;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public float getPrice() {
        return price;
    }

    public int getPrizeNum() {
        return prizeNum;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setContent(String content) {
        this.content = content;
    }


    public void setCreateTime(long crateTime) {
        this.crateTime = crateTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogUserPlayNum(int logUserPlayNum) {
        this.logUserPlayNum = logUserPlayNum;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setPlayerNum(int playerNum) {
        this.playerNum = playerNum;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setPrizeNum(int prizeNum) {
        this.prizeNum = prizeNum;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(agentId);
        parcel.writeString(title);
        parcel.writeFloat(price);
        parcel.writeInt(type);
        parcel.writeInt(status);
        parcel.writeString(content);
        parcel.writeString(picUrl);
        parcel.writeLong(crateTime);
        parcel.writeLong(endTime);
        parcel.writeInt(prizeNum);
        parcel.writeInt(playerNum);
        parcel.writeInt(logUserPlayNum);
    }
    /**
     * Builds the object through setters, reading string, string, string, float, int, int, string,
     * string, long, long, int, int, int. Any mismatch with writeToParcel would shift every later
     * value without an error.
     */
    public static final Creator<LotteryModel> CREATOR = new Creator<LotteryModel>() {
        @Override
        public LotteryModel createFromParcel(Parcel parcel) {
            LotteryModel model = new LotteryModel();
            model.setId(parcel.readString());
            model.setAgentId(parcel.readString());
            model.setTitle(parcel.readString());
            model.setPrice(parcel.readFloat());
            model.setType(parcel.readInt());
            model.setStatus(parcel.readInt());
            model.setContent(parcel.readString());
            model.setPicUrl(parcel.readString());
            model.setCreateTime(parcel.readLong());
            model.setEndTime(parcel.readLong());
            model.setPrizeNum(parcel.readInt());
            model.setPlayerNum(parcel.readInt());
            model.setLogUserPlayNum(parcel.readInt());
            return model;
        }

        @Override
        public LotteryModel[] newArray(int i) {
            return new LotteryModel[i];
        }
    };

}
