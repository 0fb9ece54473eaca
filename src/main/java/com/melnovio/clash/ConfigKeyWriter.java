package com.melnovio.clash;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**
 * Hybrid encryption: keyData is sealed with a fresh AES key, and that AES key is sealed with the
 * embedded RSA public key. Only the holder of the matching private key can recover it.
 */
public class ConfigKeyWriter {

    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsVa5H+Q/fAe+6b+DDDS8\n" +
            "4LiMWq9dhMPyatiRyK2iPTZAYRQoZi31ELQss0plPttVJ7Faj1YMzYli6GnrsYnP\n" +
            "3By5eiLqoofiQdSoRpmEsODMtUWYyLvbNi0poZIngHXMqvOqt5MHhM4ShyORayMk\n" +
            "QqGSwt08Osir1JU+J99hFjcGyAlA9nUCDgp52InOW//1YJaiivHxrLGwimmvbZ01\n" +
            "W4d3cETxZ6VCrlgO4TTfX1nYjzP1wjeVsUyuIM8iQ5r75c8s5nswcxfQLsPVNbic\n" +
            "HfPrQZ2ljjpvB/9JN306LDnBMrCqJpitcoJevORbchsVss3as8kU5Q3BeElpcUDw\n" +
            "qQIDAQAB";

    public static File keyFile(@NonNull Context context) {
        return new File(context.getFilesDir(), "cc.dat");
    }

    public static void writeEncryptedKey(@NonNull Context context, byte[] keyData) throws Exception {
        File dstFile = keyFile(context);
        // The file is written once: an existing file is kept and new keyData is ignored.
        if (dstFile.exists()) return;

        final SecureRandom secureRandom = new SecureRandom();
        // 16 bytes, the AES block size that CBC requires for its IV.
        byte[] ivData = new byte[16];
        secureRandom.nextBytes(ivData);

        KeyGenerator aesKeyGenerator = KeyGenerator.getInstance("AES");
        Key aesKey = aesKeyGenerator.generateKey();
        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(ivData));
        byte[] encryptedKey = aesCipher.doFinal(keyData);

        byte[] publicKeyData = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyData);
        Key desKey = KeyFactory.getInstance("RSA").generatePublic(spec);
        Cipher desCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        desCipher.init(Cipher.ENCRYPT_MODE, desKey);
        byte[] edesKey = desCipher.doFinal(aesKey.getEncoded());
        // The file layout is iv:wrappedKey:ciphertext, each encoded with Base64 DEFAULT, which
        // inserts line breaks. Readers must split on ':' and decode while tolerating newlines.
        String content = new String(Base64.encode(ivData, Base64.DEFAULT), StandardCharsets.UTF_8) + ":"
                + new String(Base64.encode(edesKey, Base64.DEFAULT), StandardCharsets.UTF_8) + ":"
                + new String(Base64.encode(encryptedKey, Base64.DEFAULT), StandardCharsets.UTF_8);
        try (FileOutputStream fos = new FileOutputStream(dstFile)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

}
