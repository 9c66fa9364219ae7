/*
 * Describes one exchangeable item that can pass between Android components as a Parcelable and can
 * be read in bulk from a server reply. writeToParcel and CREATOR.createFromParcel move the same
 * eleven fields in the same order, and the reader rebuilds the object through its setters. A list
 * of items comes from the data value of a JSON reply, parsed by the inherited Gson instance with
 * the sType token.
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

public class ExchangeModel extends BaseModel<ExchangeModel> implements Parcelable {

    /**
     * Captures the generic type List<ExchangeModel>, which Gson needs because a plain class
     * literal loses the element type.
     */
    private static Type sType = new TypeToken<List<ExchangeModel>>() {
    }.getType();

    private int id;
    private String fid = "";
    private String title = "";
    private float price;
    private int type;
    private String details = "";
    private String picUrl = "";
    private int amount;//库存
    private int status;
    private String createTime = "";
    private String updateTime = "";

    /**
     * Reads values in exactly the order writeToParcel writes them: int, two strings, float, int,
     * two strings, two ints, two strings. A new field must be added at the same position on both
     * sides, or every later read is shifted.
     */
    public static final Parcelable.Creator<ExchangeModel> CREATOR = new Parcelable.Creator<ExchangeModel>() {

        @Override
        public ExchangeModel createFromParcel(Parcel in) {
            ExchangeModel es = new ExchangeModel();
            es.setId(in.readInt());
            es.setFid(in.readString());
            es.setTitle(in.readString());
            es.setPrice(in.readFloat());
            es.setType(in.readInt());
            es.setDetails(in.readString());
            es.setPicUrl(in.readString());
            es.setAmount(in.readInt());
            es.setStatus(in.readInt());
            es.setCreateTime(in.readString());
            es.setUpdateTime(in.readString());
            return es;
        }

        @Override
        public ExchangeModel[] newArray(int size) {
            return new ExchangeModel[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeInt(id);
        parcel.writeString(fid);
        parcel.writeString(title);
        parcel.writeFloat(price);
        parcel.writeInt(type);
        parcel.writeString(details);
        parcel.writeString(picUrl);
        parcel.writeInt(amount);
        parcel.writeInt(status);
        parcel.writeString(createTime);
        parcel.writeString(updateTime);

    }


    public int getAmount() {
        return amount;
    }

    public String getDetails() {
        return details;
    }

    public int getId() {
        return id;
    }

    /**
     * This instance method ignores the receiver's fields. It yields an empty list when json is
     * null or has no data key, and otherwise the list Gson parses from data's JSON text.
     */
    public List<ExchangeModel> getModelListByJson(JSONObject json) throws JSONException {
        List<ExchangeModel> re = new ArrayList<>();
        if (json != null && json.has("data")) {
            String listStr = json.getString("data");
            re = gson.fromJson(listStr, sType);
        }
        return re;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public float getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setPrice(float price) {
        this.price = price;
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

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
