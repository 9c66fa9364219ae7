/*
 * Represents one merchant, filled from JSON by Gson or moved across Android components as a
 * Parcelable. writeToParcel sends ten strings and then the picture list, and CREATOR reads them
 * back in that order straight into the fields. distance, reservation and hadProfit are not part of
 * the parcel, so an unparcelled copy holds their declared defaults. Several getters expose fields
 * under other names: getName returns firmName, getPhoneNo returns firmPhone and getTips returns
 * firmDesc.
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

public class MerchantModel extends BaseModel<MerchantModel> implements Parcelable {

    private static Type type = new TypeToken<List<MerchantModel>>() {
    }.getType();
    private String id = "";
    private String firmName = "";//经销商名称
    private String firmPhone = ""; //联系电话
    private String firmType = "";//经销商类型
    private String licenseCode = "";//营业执执照编号
    private String address = "";//存储地址
    private String firmDesc = "";//描述
    private String firmDetail = "";//经销商品牌
    private String shareProfit = "0";//分享获取利润
    private String picUrl = ""; //营业执照图片
    /**
     * This list must be non-null before createFromParcel runs, because readStringList fills the
     * list it is given rather than creating one.
     */
    private List<String> picList = new ArrayList<>();//经销商品牌图片
    private String distance = "100";

    private boolean reservation = true;

    private boolean hadProfit = false;
    /**
     * Assigns fields directly. The string reads must keep writeToParcel's order, and the list
     * comes last to match writeStringList.
     */
    public static final Creator<MerchantModel> CREATOR = new Creator<MerchantModel>() {
        @Override
        public MerchantModel createFromParcel(Parcel parcel) {
            MerchantModel model = new MerchantModel();
            model.id = parcel.readString();
            model.firmName = parcel.readString();
            model.firmPhone = parcel.readString();
            model.firmType = parcel.readString();
            model.licenseCode = parcel.readString();
            model.address = parcel.readString();
            model.firmDesc = parcel.readString();
            model.firmDetail = parcel.readString();
            model.shareProfit = parcel.readString();
            model.picUrl = parcel.readString();
            parcel.readStringList(model.picList);

            return model;
        }

        @Override
        public MerchantModel[] newArray(int i) {
            return new MerchantModel[i];
        }
    };

    public String getAddress() {
        return address;
    }

    public String getFirmDetail() {
        return firmDetail;
    }

    /**
     * This instance method does not use its receiver. It gives an empty list for null json or a
     * missing data key, and otherwise the list Gson parses from data's JSON text.
     */
    public List<MerchantModel> getModelListByJson(JSONObject json) throws JSONException {
        List<MerchantModel> re = new ArrayList<>();
        if (json != null && json.has("data")) {
            String listStr = json.getString("data");
            re = gson.fromJson(listStr, type);
        }
        return re;
    }

    public String getName() {
        return firmName;
    }

    public String getPhoneNo() {
        return firmPhone;
    }

    public List<String> getPicList() {
        return picList;
    }

    public String getPicUrl() {
        return picUrl;
    }


    public String getTips() {
        return firmDesc;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(firmName);
        parcel.writeString(firmPhone);
        parcel.writeString(firmType);
        parcel.writeString(licenseCode);
        parcel.writeString(address);
        parcel.writeString(firmDesc);
        parcel.writeString(firmDetail);
        parcel.writeString(shareProfit);
        parcel.writeString(picUrl);
        parcel.writeStringList(picList);
    }
}
