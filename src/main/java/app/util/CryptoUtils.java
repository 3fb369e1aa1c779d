/*
 * Static forwarders to bn's storage, file, hashing, AES and dialog helpers. Apart from deleteFile,
 * which uses File directly, each result and each "error" or null failure value comes unchanged
 * from bn.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import b.d.b.c.i.a.bn;

import java.io.File;

/**
 * The names under which some callers reach bn's storage, hashing and crypto helpers.
 */
public class CryptoUtils {

    /**
     * Returns the same value as getStoragePath, the storage root itself rather than a subfolder,
     * or "error".
     */
    public static String getSubtitleDirectory(Context context) {
        return bn.getStoragePath(context);
    }

    public static String hash(String text) {
        return bn.hash(text);
    }

    public static byte[] hexToBytes(String hex) {
        return bn.hexToBytes(hex);
    }

    /**
     * Returns null rather than throwing when the key, IV, transformation or padding is rejected.
     * AES keys must be 16, 24 or 32 bytes long.
     */
    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data, String transformation) {
        return bn.decrypt(key, iv, data, transformation);
    }

    public static String getStoragePath(Context context) {
        return bn.getStoragePath(context);
    }

    public static String createDirectory(String parent, String child) {
        return bn.createDirectory(parent, child);
    }

    public static void writeTextFile(String path, String text) {
        bn.writeTextFile(path, text);
    }

    public static boolean deleteDirectory(String path) {
        return bn.deleteDirectory(path);
    }

    public static void createThumbnail(String mediaPath, String jpgPath) {
        bn.createThumbnail(mediaPath, jpgPath);
    }

    public static String formatFileSize(long bytes) {
        return bn.formatFileSize(bytes);
    }

    /**
     * Unlike deleteDirectory, this returns false for a non-empty folder or a missing file, and it
     * does not reject the "error" path.
     */
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static void showDialog(Activity activity, String title, String message, String positiveText, DialogInterface.OnClickListener positive, String negativeText, DialogInterface.OnClickListener negative) {
        bn.showDialog(activity, title, message, positiveText, positive, negativeText, negative);
    }
}
