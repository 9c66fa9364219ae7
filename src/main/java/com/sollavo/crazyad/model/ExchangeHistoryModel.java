/*
 * Holds one exchange-history record and turns a server reply into a list of them. The reply's data
 * value goes to the inherited Gson instance with a list type token, and four getters expose the
 * text fields.
 */
package com.sollavo.crazyad.model;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeHistoryModel extends BaseModel<ExchangeHistoryModel> implements Serializable {

    private static Type sType = new TypeToken<List<ExchangeHistoryModel>>() {
    }.getType();

    private String fid = "";
    private String title = "";
    private String uid = "";
    private String name = "";
    private String phone = "";
    private String address = "";
    private String createTime = "";
    private String updateTime = "";


    /**
     * Returns an empty, mutable ArrayList when json is null or has no data key. Otherwise it
     * returns the list Gson builds from data's JSON text, so a data value that is not an array
     * makes Gson throw.
     */
    public static List<ExchangeHistoryModel> getModelListByJson(JSONObject json) throws JSONException {
        List<ExchangeHistoryModel> re = new ArrayList<>();
        if (json != null && json.has("data")) {
            String listStr = json.getString("data");
            re = gson.fromJson(listStr, sType);
        }
        return re;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getTitle() {
        return title;
    }
}
