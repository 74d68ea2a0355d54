package com.zentetor.common;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (ECB, PKCS5 padding) of the single sign-on parameter, in Base64. The key string's
 * UTF-8 bytes make the 24-byte key, cut or padded with zeros.
 */
public class UtilCryptoOuter {

    private byte[] key;

    public void setKey(String keyString) throws Exception {
        this.key = Arrays.copyOf(keyString.getBytes("UTF-8"), 24);
    }

    public String encrypt3DES(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
    }
}
