/*
 * Signs text with an RSA private key using SHA1withRSA and returns the signature as Base64. Any
 * failure is printed and yields null instead of an exception.
 */
package com.sollavo.crazyad.alipay;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class Rsa {

    public static String sign(String content, String privateKey) {
        String charset = "UTF-8";
        try {
            // The key string must be Base64 of a PKCS#8 private key. It is decoded with this
            // package's Base64 helper.
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(privateKey));
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);

            Signature signature = Signature.getInstance("SHA1WithRSA");

            signature.initSign(priKey);
            // The content is signed as its UTF-8 bytes.
            signature.update(content.getBytes(charset));

            byte[] signed = signature.sign();

            return Base64.encode(signed);
        } catch (Exception e) {

            e.printStackTrace();
        }

        // Reached only when a step above threw, so callers must check for null.
        return null;
    }

}
