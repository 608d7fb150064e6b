package com.melvarex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.util.Consumer;

import com.melvarex.model.AppParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File helpers, plain and encrypted.
 * <p>
 * Encrypted format, shared by the app's private stores ("content_list", "previews", cached web
 * service responses, ...), the issue files {@code thumbCache/<page>.bin} and the reflow articles
 * {@code reflow/html/<id>_encrypt.html}:
 * <ul>
 * <li>key: the first 16 bytes of SHA-256 over the UTF-8 bytes of the app id
 * ({@code AppID} of assets/generic_properties.xml, "" when unset);</li>
 * <li>binary form: a random 16-byte IV followed by the AES/CBC/PKCS5Padding ciphertext of the
 * content (UTF-8 bytes for text);</li>
 * <li>text form ({@code _encrypt.html}, read by {@link #decodeAndDecryptText}): the binary form
 * written in standard Base64 (RFC 4648 alphabet with padding; line breaks allowed).</li>
 * </ul>
 */
public class GenericFileUtils {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    //region<Plain files>
    /**
     * Reads a whole UTF-8 file, or returns "" when it cannot be read.
     */
    public static String readFileFromExternalStorage(String path) {
        byte[] bytes = readBytes(new File(path));
        // A missing file and an empty file both give "".
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String readFileFromExternalStorage(String directoryPath, String fileName) {
        return readFileFromExternalStorage(new File(directoryPath, fileName).getPath());
    }
    //endregion<Plain files>

    //region<Encrypted files>
    /**
     * Reads and decrypts a file of the app's private storage, or returns "" when it is absent or
     * cannot be decrypted.
     */
    public static String readEncryptedFileFromInternalStorage(Context context, String fileName) {
        byte[] bytes = readEncryptedBytesFromFile(new File(context.getFilesDir(), fileName));
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Reads in the background, then gives the text (or "") to the callback on the main thread.
     */
    public static void readEncryptedFileFromInternalStorageAsynchronously(Context context, String fileName, Consumer<String> callback) {
        Utils.executeTask(() -> {
            String content = readEncryptedFileFromInternalStorage(context, fileName);
            new Handler(Looper.getMainLooper()).post(() -> callback.accept(content));
        });
    }

    public static void saveEncryptedDataInPrivateStorage(Context context, String fileName, String data) {
        // Null is stored as "", so reading it back cannot be told apart from a missing file.
        writeEncryptedBytesToFile(new File(context.getFilesDir(), fileName), (data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Saves in the background; the optional callback runs on the main thread once the file is
     * written.
     */
    public static void saveEncryptedDataInPrivateStorageAsynchronously(Context context, String fileName, String data, Runnable callback) {
        Utils.executeTask(() -> {
            // The callback also runs when the write failed, since the result is not checked.
            saveEncryptedDataInPrivateStorage(context, fileName, data);
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(callback);
            }
        });
    }

    /**
     * Reads and decrypts a file in the binary form, or returns null when it is absent or cannot be
     * decrypted.
     */
    public static byte[] readEncryptedBytesFromFile(File file) {
        byte[] bytes = readBytes(file);
        return bytes == null ? null : decrypt(bytes);
    }

    /**
     * Encrypts the bytes into the binary form and writes them through a temporary file, so a reader
     * never sees a half-written file. Returns false on failure.
     */
    public static boolean writeEncryptedBytesToFile(File file, byte[] content) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each write, so identical content encrypts differently every
            // time. It is stored unencrypted ahead of the ciphertext.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new IvParameterSpec(iv));
            // PKCS5 pads up to the next 16-byte multiple. Content of 20 bytes gives 32 bytes of
            // ciphertext and a 48-byte file; empty content gives a 32-byte file.
            byte[] encrypted = cipher.doFinal(content);

            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs result is ignored; a failure shows up as an IOException when the
                // stream opens.
                parent.mkdirs();
            }
            File tempFile = new File(file.getPath() + ".tmp");
            try (OutputStream outputStream = new FileOutputStream(tempFile)) {
                outputStream.write(iv);
                outputStream.write(encrypted);
            }
            // If the rename fails, false is returned and the .tmp file stays beside the target.
            return tempFile.renameTo(file);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Decodes the Base64 text form and decrypts it, or returns "" when the text is not in that
     * form.
     */
    public static String decodeAndDecryptText(String encryptedText) {
        try {
            // Base64.DEFAULT accepts line breaks. Invalid Base64 throws IllegalArgumentException.
            byte[] decrypted = decrypt(Base64.decode(encryptedText, Base64.DEFAULT));
            return decrypted == null ? "" : new String(decrypted, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
    //endregion<Encrypted files>

    private static byte[] decrypt(byte[] bytes) {
        // The smallest valid file is 32 bytes (IV plus one block). Anything of IV length or
        // shorter cannot hold ciphertext.
        if (bytes.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new IvParameterSpec(bytes, 0, IV_LENGTH));
            // A wrong key or damaged data usually fails the padding check, which gives null.
            return cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static SecretKeySpec getSecretKey() throws GeneralSecurityException {
        // The key depends only on APP_ID. Changing it makes every stored file read as absent (null
        // or "").
        String appId = AppParameters.APP_ID == null ? "" : AppParameters.APP_ID;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(appId.getBytes(StandardCharsets.UTF_8));
        // Keeping 16 bytes of the digest gives an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    private static byte[] readBytes(File file) {
        // False for both missing files and directories.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream inputStream = new FileInputStream(file)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
