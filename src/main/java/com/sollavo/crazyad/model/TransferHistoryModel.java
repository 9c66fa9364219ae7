/*
 * Holds one row of the withdrawal history, and getModelListByJson parses the whole list from the
 * "withdrawList" member of a reply. The fields have no defaults and stay null for any key the
 * reply leaves out.
 */
package com.sollavo.crazyad.model;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferHistoryModel extends BaseModel<TransferHistoryModel> implements Serializable {
    private static Type type=new TypeToken<List<TransferHistoryModel>>() {}.getType();

    private String alipayNo;
    private String balance;
    private String money;
    private String transactionTime;

    /**
     * A null json gives an empty list; a reply without "withdrawList" throws JSONException from
     * getString rather than returning an empty list.
     */
    public static List<TransferHistoryModel> getModelListByJson(JSONObject json)
            throws JSONException {
        List<TransferHistoryModel> histories = new ArrayList<TransferHistoryModel>();
        if (json != null) {
            String jsonStr = json.getString("withdrawList");
            histories = gson.fromJson(jsonStr, type);
        }

        return histories;
    }

    public String getAlipayNo() {
        return alipayNo;
    }
    public String getBalance() {
        return this.balance;
    }
    public String getMoney() {
        return this.money;
    }
    public String getTransactionTime() {
        return this.transactionTime;
    }
}
