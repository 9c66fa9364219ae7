/*
 * Gson-backed model of one cloud POI as returned in a POI list response. getModelListByJson pulls
 * the named JSON array out of a response and deserializes it into PoiModel objects through the
 * inherited gson and the list type captured in sType.
 */
package com.sollavo.crazyad.lbs;

import com.google.gson.reflect.TypeToken;
import com.sollavo.crazyad.model.BaseModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiModel extends BaseModel<PoiModel>
{

    /**
     * The anonymous TypeToken subclass keeps the generic element type, so Gson builds PoiModel
     * items rather than untyped maps.
     */
    private static Type sType = new TypeToken<List<PoiModel>>()
    {
    }.getType();

    /**
     * Coordinate pair as sent by the service; RealtimeLocationInMapActivity reads index 1 as
     * latitude and index 0 as longitude.
     */
    private double[] location;

    private String uid = "";

    private String geotable_id = "";

    private String title = "";

    private String address = "";

    private String province = "";

    private String coord_type = "";

    private String tags = "";

    private String distance = "";

    private String weight = "";

    private String user_id = "";

    /**
     * Returns an empty list when jsonObject is null or lacks strName; otherwise it returns
     * whatever Gson parses from that value.
     */
    public static List<PoiModel> getModelListByJson(String strName,
            JSONObject jsonObject)
            throws JSONException
    {
        List<PoiModel> res = new ArrayList<PoiModel>();
        if (jsonObject != null && jsonObject.has(strName))
        {
            String poiList = jsonObject.getString(strName);
            res = gson.fromJson(poiList, sType);
        }
        return res;
    }

    public String getAdderss()
    {
        return address;
    }

    public String getDistance()
    {
        return distance;
    }

    public double[] getLocation()
    {
        return location;
    }

    public String getTitle()
    {
        return title;
    }

    public String getUser_id()
    {
        return user_id;
    }
}
