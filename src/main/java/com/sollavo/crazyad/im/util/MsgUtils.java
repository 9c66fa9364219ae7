package com.sollavo.crazyad.im.util;

import com.sollavo.crazyad.model.PersonalInfoModel;

public class MsgUtils {
    public static String genMsgId() {
        return "android_" 
                + (PersonalInfoModel.sPerson.isAlreadyLogin() ? PersonalInfoModel.sPerson.getId() : "") + "_" 
                + System.currentTimeMillis();
    }
}
