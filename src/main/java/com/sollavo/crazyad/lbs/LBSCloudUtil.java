/*
 * Wraps the Baidu LBS cloud geodata and geosearch HTTP endpoints: listing a user's POIs, searching
 * nearby POIs, and updating a user's POI, creating it when the update reports status 3003. Every
 * public call builds an HttpGet or HttpPost and hands it to requestGet or requestPost. Each of
 * those runs the request on its own new thread and client, and reports the outcome once through an
 * OnHttpResponseListener on that worker thread. The static ak value is the only shared state and
 * is sent with every request. Callers never block, and any UI work in a listener must be moved to
 * the main thread.
 */
package com.sollavo.crazyad.lbs;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * LBS云数据HTTP工具类
 */
public class LBSCloudUtil
{
    /**
     * Callback for every request made here; success is true only for an HTTP 200, and response
     * then holds the body, otherwise the status line or the exception message.
     */
    public interface OnHttpResponseListener
    {
        /**
         * Invoked on the background thread that ran the request, not on the caller's thread.
         */
        void onResponse(boolean success, String response);
    }

    /**
     * Sent as the ak parameter (query string or form field) on every request built in this class.
     */
    private static String ak = "YOUR_BAIDU_AK";

    /**
     * Creates a POI whose title and coordinates come from the given location. It is called only
     * from updatePoi's listener when an update returns status 3003. The fields match updatePoi's,
     * so a created POI can be updated by the same parameters later.
     */
    private static void createPoi(final String geoTableId, final String userId,
            final String title, final BDLocation location)
    {
        HttpPost httpRequest = new HttpPost(
                "http://api.map.baidu.com/geodata/v3/poi/create");

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("user_id", userId));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("address", location.getAddrStr()));
        params.add(new BasicNameValuePair("latitude",
                String.valueOf(location.getLatitude())));
        params.add(new BasicNameValuePair("longitude",
                String.valueOf(location.getLongitude())));
        params.add(new BasicNameValuePair("coord_type", "3"));
        params.add(new BasicNameValuePair("geotable_id", geoTableId));
        params.add(new BasicNameValuePair("ak", ak));
        // A null listener makes this fire-and-forget, because requestPost skips the callback when
        // the listener is null, so creation success or failure is never reported.
        LBSCloudUtil.requestPost(null, httpRequest, params);
    }

    /**
     * 获取指定用户的POI列表
     * 
     * @param geoTableId
     * @param userId
     * @param listener
     */
    public static void getPoi(String geoTableId, String userId,
            final OnHttpResponseListener listener)
    {
        // geoTableId and userId are concatenated into the query string without URL encoding, so
        // they are sent exactly as given.
        String url = "http://api.map.baidu.com/geodata/v3/poi/list?ak=" + ak
                + "&geotable_id=" + geoTableId + "&user_id=" + userId;
        HttpGet httpRequest = new HttpGet(url);
        LBSCloudUtil.requestGet(listener, httpRequest);
    }

    /**
     * Starts a nearby search around latLng with the given radius and page size. Results are sorted
     * by ascending distance and delivered raw to the listener.
     */
    public static void queryNearby(String geoTableId, LatLng latLng,
            int radius, int pageSize, final OnHttpResponseListener listener)
    {
        String url;
        try
        {
            // The location parameter is written longitude first, then latitude. Only the sortby
            // value is URL-encoded, since "distance:1" contains a colon; the numbers and
            // geoTableId go in as-is.
            url = "http://api.map.baidu.com/geosearch/v3/nearby?ak=" + ak
                    + "&geotable_id=" + geoTableId + "&" + "location="
                    + latLng.longitude + "," + latLng.latitude
                    + "&coord_type=3&radius=" + radius + "&sortby="
                    + URLEncoder.encode("distance:1", "UTF-8") + "&page_size="
                    + pageSize;
        }
        catch (UnsupportedEncodingException e)
        {
            // Encoding failure ends the call here, so the listener is never invoked for this
            // request.
            e.printStackTrace();
            return;
        }
        HttpGet httpRequest = new HttpGet(url);
        LBSCloudUtil.requestGet(listener, httpRequest);
    }

    /**
     * Executes the GET on a new thread with a fresh DefaultHttpClient per call, so no connection
     * or cookie state carries over between requests.
     */
    private static void requestGet(final OnHttpResponseListener listener,
            final HttpGet httpRequest)
    {
        new Thread(new Runnable()
        {

            // Per-run result holders, set once by the try/catch below and then passed to the
            // listener; success stays false unless a 200 is received.
            String result = "";
            boolean success = false;

            @Override
            public void run()
            {
                try
                {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpClientParams.setCookiePolicy(httpClient.getParams(),
                            CookiePolicy.BROWSER_COMPATIBILITY);
                    HttpResponse response = httpClient.execute(httpRequest);

                    // Only exactly 200 counts as success. Any other code, for example 404, yields
                    // success=false with the status line text as the result.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                    {
                        success = true;
                        result = EntityUtils.toString(response.getEntity(),
                                HTTP.UTF_8);
                    }
                    else
                    {
                        result = response.getStatusLine().toString();
                    }
                }
                catch (Exception e)
                {
                    // String.valueOf turns a null exception message into the text "null", so the
                    // listener never receives a null response.
                    result = String.valueOf(e.getMessage());
                    e.printStackTrace();
                }
                // The listener is called exactly once per request, after either outcome.
                if (listener != null)
                {
                    listener.onResponse(success, result);
                }
            }
        }).start();
    }

    /**
     * Same flow as requestGet, but sends params as a UTF-8 url-encoded form body.
     */
    private static void requestPost(final OnHttpResponseListener listener,
            final HttpPost httpRequest, final List<BasicNameValuePair> params)
    {
        new Thread(new Runnable()
        {
            String result = "";
            boolean success = false;

            @Override
            public void run()
            {
                try
                {
                    // The form entity is attached inside the worker thread, so encoding errors are
                    // reported through the listener like any other failure.
                    httpRequest.setEntity(
                            new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpClientParams.setCookiePolicy(httpClient.getParams(),
                            CookiePolicy.BROWSER_COMPATIBILITY);

                    HttpResponse response = httpClient.execute(httpRequest);

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                    {
                        success = true;
                        result = EntityUtils.toString(response.getEntity(),
                                HTTP.UTF_8);
                    }
                    else
                    {
                        result = response.getStatusLine().toString();
                    }
                }
                catch (Exception e)
                {
                    result = String.valueOf(e.getMessage());
                    e.printStackTrace();
                }
                if (listener != null)
                {
                    listener.onResponse(success, result);
                }
            }
        }).start();
    }

    /**
     * 更新当前的位置和标题，如果返回状态3003，则先创建poi
     * 
     * @param geoTableId
     * @param userId
     * @param userName
     * @param location
     * @return 总是返回true
     */
    public static boolean updatePoi(final String geoTableId,
            final String userId, final String userName,
            final BDLocation location)
    {
        // Parses the update response. A successful update does nothing more, while status 3003
        // triggers a one-time createPoi with the same arguments.
        OnHttpResponseListener listener = new OnHttpResponseListener()
        {

            @Override
            public void onResponse(boolean success, String response)
            {
                try
                {
                    // Non-200 responses and network errors are ignored here, so in those cases no
                    // creation is attempted.
                    if (success)
                    {
                        // Malformed JSON or a missing status key throws into the catch below and
                        // is only logged.
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.getInt("status");
                        // 3003-无效的geotable_id或id
                        if (status == 3003)
                            LBSCloudUtil.createPoi(geoTableId, userId, userName,
                                    location);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        HttpPost httpRequest = new HttpPost(
                "http://api.map.baidu.com/geodata/v3/poi/update");
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("user_id", userId));
        params.add(new BasicNameValuePair("title", userName));
        params.add(new BasicNameValuePair("address", location.getAddrStr()));
        params.add(new BasicNameValuePair("latitude",
                String.valueOf(location.getLatitude())));
        params.add(new BasicNameValuePair("longitude",
                String.valueOf(location.getLongitude())));
        params.add(new BasicNameValuePair("coord_type", "3"));
        params.add(new BasicNameValuePair("geotable_id", geoTableId));
        params.add(new BasicNameValuePair("ak", ak));
        // The update is asynchronous; any follow-up creation runs later on the worker thread that
        // received this response.
        LBSCloudUtil.requestPost(listener, httpRequest, params);
        // The returned value does not reflect the request's outcome, which is known only inside
        // the listener.
        return true;
    }

}
