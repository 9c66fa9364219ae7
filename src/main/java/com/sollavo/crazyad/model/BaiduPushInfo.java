/*
 * Keeps push registration values and the latest location in one lazily created shared instance.
 * init stores the registration result and, the first time all four identifiers are non-blank,
 * starts updateBaiduPushInfoToServer, which posts the user and channel ids on a new thread. The
 * location setters and getters only hold values for other code to read.
 */
package com.sollavo.crazyad.model;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.Utils;

/**
 * ClassName : BaiduPushInfo
 * Description : 百度推送有关的信息 
 * [
 *
 * userId String 用户id
 * channelId String 百度分配的ChannelId
 * requestId String 请求唯一标识
 * appId String 应用id
 *
 * ]
 */
public class BaiduPushInfo {
	private String appId = "";
	private String channelId = "";
	private String requestId = "";
    private String userId = "";
    private int errorCode;
    private String myAddress = "";
    private LatLng myLatLng = null;
    private BDLocation mBDLocation;
    private static BaiduPushInfo sBaiduPushInfo;
    /**
     * Set once the ids have been reported; later init calls still overwrite the fields but send
     * nothing.
     */
    private boolean isInit = false;

    public static BaiduPushInfo getInstance(){
        if(sBaiduPushInfo == null){
            sBaiduPushInfo = new BaiduPushInfo();
        }
        return sBaiduPushInfo;
    }

    /**把百度推送信息上报到服务器*/
    public static void updateBaiduPushInfoToServer(final String userId,final String channelId){
        Thread endThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If either argument is blank, both ids are taken from the shared instance
                // instead, even when one argument was usable.
                String id = userId;
                String channel = channelId;
                if(Utils.isBlankString(id) || Utils.isBlankString(channel)){
                    BaiduPushInfo pushInfo = BaiduPushInfo.getInstance();
                    id = pushInfo.getUserId();
                    channel = pushInfo.getChannelId();
                }
                // Posts only when at least one id is non-blank and a current person exists; the
                // person's uid goes along with an empty birthday.
                if((Utils.isNotBlankString(id) || Utils.isNotBlankString(channel)) && PersonalInfoModel.sPerson != null){
                    HttpClientUtils.sendPostRequest("http://server.example/app/MemberInfoEdit.do",
                            new HttpClientUtils.MyHttpParams().add("uid", PersonalInfoModel.sPerson.getId())
                            .add("birthday", "")
                            .add("bdUserId", id)
                            .add("bdChnId", channel));
                }

            }
        });
        endThread.start();
    }

    public BDLocation getBDLocation() {
        return mBDLocation;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getMyAddress() {
        return myAddress;
    }

    public LatLng getMyLatLng() {
        return myLatLng;
    }


    public String getUserId() {
		return userId;
	}

	public void init(int errorCode,String appId,String userId,String channelId,String requestId){
		this.appId = appId;
		this.userId = userId;
		this.channelId = channelId;
		this.requestId = requestId;
		this.errorCode = errorCode;
        // errorCode is stored but is not part of this check; for example init(0, "a", "u", "c",
        // "r") reports once, and a second identical call is skipped because isInit is already
        // true.
        if(Utils.isNotBlankString(appId)&&Utils.isNotBlankString(userId)
                && Utils.isNotBlankString(channelId)&&Utils.isNotBlankString(requestId) && !isInit){
            updateBaiduPushInfoToServer(userId,channelId);
            isInit =true;
        }
	}
    public void setBDLocation(BDLocation bdLocation) {
        mBDLocation = bdLocation;
    }

    public void setMyAddress(String myAddress) {
        this.myAddress = myAddress;
    }

    public void setMyLatLng(LatLng myLatLng) {
        this.myLatLng = myLatLng;
    }


    @Override
	public String toString() {
		return "appId=" + appId 
				+ ",channelId=" + channelId 
				+ ",requestId=" + requestId
				+ ",userId=" + userId
				+ ",errorCode=" + errorCode;
	}
}
