/*
 * Builds ids from "android_", the user's id when logged in, the current milliseconds and a
 * process-wide counter, so ids made in one millisecond still differ.
 */
package com.sollavo.crazyad.im.util;

import com.sollavo.crazyad.model.PersonalInfoModel;

public class MsgUtils {
    private static final java.util.concurrent.atomic.AtomicLong sequence = new java.util.concurrent.atomic.AtomicLong();

    public static String genMsgId() {
        return "android_" 
                + (PersonalInfoModel.sPerson.isAlreadyLogin() ? PersonalInfoModel.sPerson.getId() : "") + "_" 
                + System.currentTimeMillis() + "_" + sequence.incrementAndGet();
    }
}
