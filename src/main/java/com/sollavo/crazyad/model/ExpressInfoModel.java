/*
 * Parses a courier tracking reply into public fields plus a list of dated progress entries. The
 * list held under data is read with this class's own Gson instance.
 */
package com.sollavo.crazyad.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressInfoModel {

    private static Gson gson=new Gson();
    private static Type sType = new TypeToken<List<RemarkInfoModel>>() {
    }.getType();

    public String expTextName = "";
    public String expSpellName = "";
    public String mailNo = "";
    public int status;
    public int errCode;
    public List<RemarkInfoModel> remarkInfos;

    public class RemarkInfoModel {
        public String context;
        public String time;
    }

    /**
     * Fields are filled in order and every exception is swallowed, so a missing or mistyped key
     * stops parsing at that point. Earlier fields keep their parsed values, later ones keep their
     * defaults, and remarkInfos stays null.
     */
    public ExpressInfoModel(String content) {
        try {
            JSONObject obj = new JSONObject(content);
            this.expTextName = obj.getString("expTextName");
            this.expSpellName = obj.getString("expSpellName");
            this.mailNo = obj.getString("mailNo");
            this.status = obj.getInt("status");
            this.errCode = obj.getInt("errCode");
            this.remarkInfos = getRemarkInfoListByJson(obj);
        } catch (Exception e) {
        }
    }

    /**
     * Gives an empty list when data is absent; otherwise Gson parses data's JSON text as a list of
     * RemarkInfoModel.
     */
    private List<RemarkInfoModel> getRemarkInfoListByJson(JSONObject json) throws JSONException {
        List<RemarkInfoModel> re = new ArrayList<>();
        if (json != null && json.has("data")) {
            String listStr = json.getString("data");
            re = gson.fromJson(listStr, sType);
        }
        return re;
    }
}
