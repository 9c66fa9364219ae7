/*
 * Maps a reply listing prize winners into objects that hold a prize identifier, redemption code,
 * address and user name.
 */
package com.sollavo.crazyad.model;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LotteryWinnerModel extends BaseModel<LotteryWinnerModel> implements Serializable {

    private static Type type = new TypeToken<List<LotteryWinnerModel>>(){}.getType();
    private String prizeId; //奖品标识
    private String code; //抽中的兑奖码
    private String address; //收货地址
    private String userName; //用户姓名

    /**
     * Only null input is checked here, and a null json returns an empty list. A reply without a
     * data key makes getString throw JSONException to the caller.
     */
    public static List<LotteryWinnerModel> getModelListByJson(JSONObject json) throws JSONException {
        List<LotteryWinnerModel> re = new ArrayList<>();
        if (json != null) {
            String data = json.getString("data");
            re = gson.fromJson(data, type);
        }
        return re;
    }

    public String getAddress() {
        return address;
    }

    public String getCode() {
        return code;
    }

    public String getPrizeId() {
        return prizeId;
    }

    public String getUserName() {
        return userName;
    }
}
