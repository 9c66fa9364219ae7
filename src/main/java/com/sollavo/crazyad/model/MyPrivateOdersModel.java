/*
 * Models one private delivery order, with addresses, coordinates, status, times, message text and
 * the amount to pay. Instances come from Gson, one at a time through getModelFromJson or as a list
 * through getModelListByJson. They can also come from a Parcel via CREATOR, which reads the
 * seventeen fields writeToParcel writes, in the same order. unreadMessagesNum is outside the
 * parcel, so an unparcelled copy has 0 until setUnreadMessagesNum is called.
 */
package com.sollavo.crazyad.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;
import com.sollavo.crazyad.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPrivateOdersModel extends BaseModel<MyPrivateOdersModel> implements Parcelable {
    private int id;
    private int expressId;
    // 快递名称
    private String expressName = "";
    //用户id
    private String userId = "";
    //用户名
    private String userName = "";
    //用户地址
    private String receiveAddr = "";
    //收货人电话
    private String receivePhone = "";
    //订单状态
    private int status;
    //创建时间
    private long createTime;
    //更新时间
    private long updateTime;
    //消息内容
    private String content = "";
    //用户收货地址经度
    private String userLon = "";
    //用户收货地址纬度
    private String userLat = "";
    //快递取件地址经度
    private String expressLon = "";
    //快递取件地址纬度
    private String expressLat = "";
    //快递类型
    private int type;
    //需支付的钱
    private String payMoney = "";

    private int unreadMessagesNum;

    private static Type sType = new TypeToken<List<MyPrivateOdersModel>>() {
    }.getType();


    /**
     * Returns an empty string in place of null, which Gson stores for an explicit JSON null.
     * getExpressName, getReceiveAddr and getUserName do the same, while getPayMoney,
     * getReceivePhone and getUserId may return null.
     */
    public String getContent() {
        return this.content == null ? "" : this.content;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public int getExpressId() {
        return this.expressId;
    }

    public String getExpressName() {
        return this.expressName == null ? "" : this.expressName;
    }

    public int getId() {
        return this.id;
    }

    public String getPayMoney() {
        return this.payMoney;
    }

    public String getReceiveAddr() {
        return this.receiveAddr == null ? "" : this.receiveAddr;
    }

    public String getReceivePhone() {
        return this.receivePhone;
    }

    public int getStatus() {
        return this.status;
    }

    public int getType() {
        return this.type;
    }

    public int getUnreadMessagesNum() {
        return this.unreadMessagesNum;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserName() {
        return this.userName == null ? "" : this.userName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUnreadMessagesNum(int unreadMessagesNum) {
        this.unreadMessagesNum = unreadMessagesNum;
    }

    /**
     * Gson and CREATOR both start from this constructor, so the field initialisers give empty
     * strings for keys the JSON omits.
     */
    public MyPrivateOdersModel() {

    }

    /**
     * Accepts either a wrapped reply or the bare object. {"data":{"id":3}} is unwrapped to
     * {"id":3}, while {"id":3} on its own makes getString throw, the catch leaves message
     * unchanged, and both end as a model with id 3. Blank input returns an empty model, and text
     * Gson cannot parse still makes Gson throw.
     */
    public static MyPrivateOdersModel getModelFromJson(String message) throws JSONException {
        MyPrivateOdersModel model = new MyPrivateOdersModel();
        if (Utils.isNotBlankString(message)) {
            try {
                JSONObject json = new JSONObject(message);
                // Replaces the input with data's JSON text, so the later parse sees only the inner
                // object.
                message = json.getString("data");
            } catch (Exception e) {

            }
            model = gson.fromJson(message, MyPrivateOdersModel.class);
        }
        return model;
    }

    /**
     * Returns an empty list when json is null or has no data key; otherwise Gson parses data's
     * JSON text with sType.
     */
    public static List<MyPrivateOdersModel> getModelListByJson(JSONObject json) throws JSONException {
        List<MyPrivateOdersModel> re = new ArrayList<>();
        if (json != null && json.has("data")) {
            String listStr = json.getString("data");
            re = gson.fromJson(listStr, sType);
        }
        return re;
    }

    /**
     * Reads seventeen values straight into fields: int, int, five strings, int, two longs, five
     * strings, int, string. Any change must be made at the same position in writeToParcel.
     */
    public static final Creator<MyPrivateOdersModel> CREATOR = new Creator<MyPrivateOdersModel>() {
        @Override
        public MyPrivateOdersModel createFromParcel(Parcel parcel) {
            MyPrivateOdersModel model = new MyPrivateOdersModel();
            model.id = parcel.readInt();
            model.expressId = parcel.readInt();
            model.expressName = parcel.readString();
            model.userId = parcel.readString();
            model.userName = parcel.readString();
            model.receiveAddr = parcel.readString();
            model.receivePhone = parcel.readString();
            model.status = parcel.readInt();
            model.createTime = parcel.readLong();
            model.updateTime = parcel.readLong();
            model.content = parcel.readString();
            model.userLon = parcel.readString();
            model.userLat = parcel.readString();
            model.expressLon = parcel.readString();
            model.expressLat = parcel.readString();
            model.type = parcel.readInt();
            model.payMoney = parcel.readString();
            return model;
        }

        @Override
        public MyPrivateOdersModel[] newArray(int i) {
            return new MyPrivateOdersModel[i];
        }
    };


    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeInt(this.expressId);
        parcel.writeString(this.expressName);
        parcel.writeString(this.userId);
        parcel.writeString(this.userName);
        parcel.writeString(this.receiveAddr);
        parcel.writeString(this.receivePhone);
        parcel.writeInt(this.status);
        parcel.writeLong(this.createTime);
        parcel.writeLong(this.updateTime);
        parcel.writeString(this.content);
        parcel.writeString(this.userLon);
        parcel.writeString(this.userLat);
        parcel.writeString(this.expressLon);
        parcel.writeString(this.expressLat);
        parcel.writeInt(this.type);
        parcel.writeString(this.payMoney);

    }
}
