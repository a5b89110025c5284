package ru.dorlerel.inventory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class PasswordCipher {
    private PasswordCipher() {}

    static String encrypt(SecretKey key, String password, String host,
                          String username) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(context(host, username));
        byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        return "v1:"
            + Base64.getEncoder().encodeToString(cipher.getIV())
            + ":"
            + Base64.getEncoder().encodeToString(encrypted);
    }

    static String decrypt(SecretKey key, String envelope, String host,
                          String username) throws Exception {
        String[] parts = envelope.split(":", -1);
        if (parts.length != 3 || !parts[0].equals("v1")) {
            throw new IllegalArgumentException("Invalid password envelope");
        }
        byte[] iv = Base64.getDecoder().decode(parts[1]);
        if (iv.length != 12) throw new IllegalArgumentException("Invalid GCM IV");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(context(host, username));
        return new String(cipher.doFinal(Base64.getDecoder().decode(parts[2])),
            StandardCharsets.UTF_8);
    }

    private static byte[] context(String host, String username) {
        return (host + '\u0000' + username).getBytes(StandardCharsets.UTF_8);
    }
}
