/*
 * Sends form-encoded POST requests with Apache HttpClient and wraps a signature over request
 * parameters as the single form field a. Callers build the parameter list, optionally with the
 * chainable MyHttpParams, and get the response body back as a String.
 */
package com.sollavo.crazyad.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HttpClient的工具类.提供获取加密参数,执行http请求的功能
 *
 */
public class HttpClientUtils {

    /**
     * 由于公共参数的固定化,这里提供参数链的拼装工具类
     *
     * 该接口主要用于对拼装之后的参数进行加密
     *
     * 在拼装之后首先保证 all_params 的顺序，以方便之后的加密 最后 对 all_params 进行签名得到参数 a
     */
    public static List<BasicNameValuePair> encryptParams(String[] all_params) {
        // SignVerifyHelper.sign runs over the array exactly as given, so the caller fixes the
        // order; the returned list holds only the signature, not the original values.
        String a = SignVerifyHelper.sign(all_params);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("a", a));
        return params;
    }

    /**
     * Returns the body only for status 200; any other status or any exception gives an empty
     * string, so a caller cannot tell a failure from an empty body.
     */
    public static String sendPostRequest(String url, List<BasicNameValuePair> httpParams) {
        String result = "";
        HttpPost request = new HttpPost(url);
        // A new client is made per call and shut down after it; no connection is reused between requests.
        HttpClient client = new DefaultHttpClient();
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(httpParams, "UTF-8");
            request.setEntity(entity);

            HttpResponse response = client.execute(request);
            if ((response != null) && (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
                result = EntityUtils.toString(response.getEntity());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the request failed, releasing the client's connections.
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    public static class MyHttpParams extends ArrayList<BasicNameValuePair> {

        /**
         * Overloads ArrayList.add to return this, which allows new MyHttpParams().add("k",
         * "v").add("x", "y").
         */
        public MyHttpParams add(String name, String value) {
            this.add(new BasicNameValuePair(name, value));
            return this;
        }
    }
}
