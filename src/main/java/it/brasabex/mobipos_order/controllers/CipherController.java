/*
 * Encrypts and decrypts strings with AES-GCM, writing and reading the text format "v1:", then the
 * base64 IV, a colon, and the base64 ciphertext. Each direction has three overloads. One takes its
 * key from the activation auth token and one from KeyStoreManager21. Both hand off to the
 * SecretKey version, which does the work. A payload decrypts only with the same key source that
 * encrypted it, and every failure is logged and returned as null rather than thrown.
 */
package it.brasabex.mobipos_order.controllers;

import android.content.Context;
import android.util.Base64;

import it.brasabex.mobipos_order.models.ActivationObject;
import it.brasabex.mobipos_order.utils.DebugLogger;
import it.brasabex.utilslibrary.KeyStoreManager21;
import it.brasabex.utilslibrary.Utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherController {

    private static SecretKey generateKey(ActivationObject activationObject) {
        // The key bytes are the default-charset bytes of Utils.substring(authToken, 32). AES
        // accepts only 16, 24 or 32 byte keys, so any other length fails in Cipher.init and the
        // caller gets null.
        String pwd = Utils.substring(activationObject.getAuthToken(), 32);
        byte[] salt = pwd.getBytes();
        return new SecretKeySpec(salt, "AES");
    }

    public static String encryptGCM(String plaintext, ActivationObject activationObject) {
        return encryptGCM(plaintext, generateKey(activationObject));
    }

    public static String encryptGCM(String plaintext, Context context) {
        try {
            KeyStoreManager21 keyStoreManager21 = new KeyStoreManager21(context);
            return encryptGCM(plaintext, keyStoreManager21.getOrCreateAesKey());
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            return null;
        }
    }

    public static String encryptGCM(String plaintext, SecretKey key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // No IV is passed to init, so the provider creates one. Decryption needs it, which is
            // why it is stored in front of the ciphertext in the output.
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return "v1:" + Base64.encodeToString(iv, Base64.NO_WRAP) + ":" +
                    Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            return null;
        }
    }

    public static String decryptGCM(String encryptedPayload, ActivationObject activationObject) {
        return decryptGCM(encryptedPayload, generateKey(activationObject));
    }

    public static String decryptGCM(String encryptedPayload, Context context) {
        try {
            KeyStoreManager21 keyStoreManager21 = new KeyStoreManager21(context);
            return decryptGCM(encryptedPayload, keyStoreManager21.getOrCreateAesKey());
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            return null;
        }
    }

    public static String decryptGCM(String encryptedPayload, SecretKey key) {
        try {
            if (encryptedPayload == null || !encryptedPayload.startsWith("v1:")) {
                throw new IllegalArgumentException("Invalid encrypted format");
            }

            // Base64 output never contains a colon, so a well-formed payload splits into exactly
            // the prefix, the IV and the ciphertext.
            String[] parts = encryptedPayload.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Malformed encrypted payload");
            }

            byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(parts[2], Base64.NO_WRAP);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the default that encryptGCM relies on when it
            // initializes without parameters.
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);

            // doFinal checks the authentication tag, so a wrong key or an altered payload throws
            // and yields null instead of garbled text.
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            DebugLogger.getInstance().writeException(e);
            return null;
        }
    }

}
