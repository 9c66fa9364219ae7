/*
 * Extracts one invitation code from a JSON reply whose data value is an object that Gson maps onto
 * this class.
 */
package com.sollavo.crazyad.model;

import com.google.gson.reflect.TypeToken;
import com.sollavo.crazyad.utils.Utils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationCodeModel extends BaseModel<InvitationCodeModel> implements Serializable {

    private static Type type = new TypeToken<List<InvitationCodeModel>>() {
    }.getType();
    private String code;

    /**
     * Blank input or any parse failure yields a fresh instance whose code is null. Every error is
     * caught inside the try, so this body never throws the declared JSONException.
     */
    public static InvitationCodeModel getModelByJson(String message) throws JSONException {
        InvitationCodeModel re = new InvitationCodeModel();
        if (Utils.isNotBlankString(message)) {
            try {
                JSONObject json = new JSONObject(message);
                String data = json.getString("data");
                re = gson.fromJson(data, InvitationCodeModel.class);
            } catch (Exception e) {
            }

        }
        return re;
    }

    public String getCode() {
        return code;
    }
}
