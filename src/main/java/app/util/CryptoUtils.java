package app.util;

import android.content.Context;

import b.d.b.c.i.a.bn;

/**
 * The names under which some callers reach bn's storage, hashing and crypto helpers.
 */
public class CryptoUtils {

    public static String getSubtitleDirectory(Context context) {
        return bn.w(context);
    }

    public static String hash(String text) {
        return bn.u0(text);
    }

    public static byte[] hexToBytes(String hex) {
        return bn.V(hex);
    }

    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data, String transformation) {
        return bn.B(key, iv, data, transformation);
    }
}
