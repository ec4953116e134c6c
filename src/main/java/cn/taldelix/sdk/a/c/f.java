package cn.taldelix.sdk.a.c;

import android.util.Base64;

import cn.taldelix.sdk.ui.image.ImageTextLayoutFactory;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Payload cipher: AES/ECB/PKCS5Padding with the MD5 digest of the app key as the 128-bit key.
 */
public final class f {

    /**
     * Encrypts the request JSON.
     *
     * @param json   the request JSON text
     * @param appKey the app key
     * @return the ciphertext as URL-safe Base64 without wrapping or padding
     * @throws RuntimeException if the cipher is not available
     */
    public static String a(String json, String appKey) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, appKey).doFinal(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts a raw response body.
     *
     * @param data   the AES ciphertext of the ad JSON
     * @param appKey the app key
     * @return a new ImageTextLayoutFactory whose {@code value} holds the decoded JSON text
     * @throws GeneralSecurityException   if data is not a valid ciphertext under this key
     * @throws CharacterCodingException   if the plain text is not valid UTF-8
     */
    public static ImageTextLayoutFactory b(byte[] data, String appKey)
            throws GeneralSecurityException, CharacterCodingException {
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, appKey).doFinal(data);
        ImageTextLayoutFactory response = new ImageTextLayoutFactory();
        response.value = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(decrypted)).toString();
        return response;
    }

    private static Cipher cipher(int mode, String appKey) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("MD5").digest(appKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
