package com.sollavo.crazyad.utils;

/**
 * 签名工具类，通过native对数据进行签名
 */

public class SignVerifyHelper {

    /**
     * 对数据进行签名
     * @param params 待签名的数据
     * @return
     */
    public static native String sign(String[] params);

    static {
        // The native sign method only works once this library has been loaded when the class is
        // initialized.
        System.loadLibrary("CrazyAdSdk");
    }
}
