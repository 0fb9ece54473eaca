/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, taking the key and IV
 * either as strings or as raw bytes. The encrypt and decrypt shortcuts both use the same fixed
 * 16-character IV, so data from encrypt round-trips through decrypt only with the same key string.
 * Every failure, such as a key that is not 16, 24 or 32 bytes long, is caught and turned into a
 * null result.
 */
package com.melnovio.common.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC 加解密方法
 */
public class AesCipher {
    /**
     * Sixteen ASCII characters give the 16-byte IV that CBC needs for AES's block size; both
     * shortcuts share it, so changing it stops existing data from decrypting.
     */
    private static final String DEFAULT_IV = "1234567891234567";

    /**
     * 加密
     */
    public static byte[] encrypt(String key, byte[] byteContent) {
        return encryptWithIv(key, byteContent, DEFAULT_IV);
    }

    /**
     * 加密
     */
    public static byte[] encryptWithIv(String key, byte[] byteContent, String ivInitParam) {
        try {
            // getBytes() uses the platform default charset while decrypt encodes the key as UTF-8;
            // the two give the same key bytes when the default is UTF-8 or the key is plain ASCII.
            byte[] enCodeFormat = key.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(enCodeFormat, "AES");
            byte[] initParam = ivInitParam.getBytes();
            IvParameterSpec ivParameterSpec = new IvParameterSpec(initParam);
            // 创建密码器
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // 初始化
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
            // 获取加密内容
            byte[] encoded = cipher.doFinal(byteContent);
            // Output length is the input rounded up to the next multiple of 16, with a full pad
            // block when the input is already aligned: 20 bytes become 32, and 16 bytes also
            // become 32.
            return encoded;
        } catch (Exception e) {
            RxErrorUtils.reportError(e);
        }
        // Null signals failure; callers must check it before use.
        return null;
    }

    /**
     * 解密
     */
    public static byte[] decrypt(String key, byte[] encrypted) {
        return decryptBytes(key.getBytes(StandardCharsets.UTF_8),
                encrypted,
                DEFAULT_IV.getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * 解密
     */
    public static byte[] decryptBytes(byte[] sSrc, byte[] encrypted,
                                      byte[] ivInitParam) {
        try {
            // The length of sSrc selects AES-128, 192 or 256; any other length makes init throw
            // and lands in the catch.
            SecretKeySpec skeySpec = new SecretKeySpec(sSrc, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivInitParam);
            // 创建密码器
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // 初始化
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
            // 获取解密内容
            byte[] original = cipher.doFinal(encrypted);
            // A wrong key, wrong IV or altered data usually fails the padding check and throws, so
            // it yields null.
            return original;
        } catch (Exception e) {
            // Failures here are only printed, whereas encryptWithIv reports them through
            // RxErrorUtils.
            e.printStackTrace();
        }
        return null;
    }

}
