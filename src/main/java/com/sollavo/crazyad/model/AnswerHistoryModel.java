/*
 * Turns the answerList array in a server JSON object into answer-history records (ad title, price,
 * rewards type, click time) using the Gson instance inherited from BaseModel.
 */
package com.sollavo.crazyad.model;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName : AnswerHistoryModel 
 */
public class AnswerHistoryModel extends BaseModel<AnswerHistoryModel> implements Serializable {

    private String adTitle; //广告标题，
    private String price;//vb币,
    private int rewardsType;// 类型：阳光币普通(1)、共享币(2)、阳光币追加(3)
    private String clickTime;//点击时间


    /**
     * Concrete list type built once and shared, so Gson knows the element class.
     */
    private static Type type = new TypeToken<List<AnswerHistoryModel>>() {
    }.getType();


    /**
     * 解析 answerList 字段中的答题记录列表
     */
    public static List<AnswerHistoryModel> getModelListByJson(JSONObject obj) throws JSONException {
        // A null obj yields this empty list; a non-null obj without answerList makes getString
        // throw JSONException instead.
        List<AnswerHistoryModel> mModels = new ArrayList<AnswerHistoryModel>();
        if (obj != null) {
            String result = obj.getString("answerList");
            mModels = gson.fromJson(result, type);
        }
        return mModels;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getClickTime() {
        return clickTime;
    }
    public String getPrice() {
        return price;
    }
    public int getRewardsType() {
        return rewardsType;
    }
}
