package b.d.b.c.i.a;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.PowerManager;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own static utilities, which the shrinker merged into this class of the ads package.
 */
public class bn {

    /**
     * The storage root: the app's external files folder, without a trailing slash, or "error".
     */
    public static String w(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return "error";
        }
        return dir.getAbsolutePath();
    }

    /**
     * The whole text of a file, or "" when it cannot be read.
     */
    public static String K0(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * MD5 of the text as 32 hex digits: a file-name-safe key. A null text hashes as "".
     */
    public static String u0(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Hex digits to bytes: 32 digits give a 16-byte IV.
     */
    public static byte[] V(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * AES decryption with the given transformation, or null on any failure.
     */
    public static byte[] B(byte[] key, byte[] iv, byte[] data, String transformation) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Makes the folder parent/child if needed: its absolute path, or "error".
     */
    public static String v0(String parent, String child) {
        File dir = new File(parent, child);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "error";
        }
        return dir.getAbsolutePath();
    }

    /**
     * Writes the text to the file, replacing what it held.
     */
    public static void M0(String path, String text) {
        try (FileWriter writer = new FileWriter(path, false)) {
            writer.write(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one line to the file.
     */
    public static void J0(String path, String line) {
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(line + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the folder and all it holds: true when it is gone.
     */
    public static boolean C(String path) {
        if (path == null || path.equals("") || path.equals("error")) {
            return false;
        }
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    C(child.getAbsolutePath());
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }

    /**
     * Writes a JPEG of a frame of the media file; does nothing when no frame can be had.
     */
    public static void A(String mediaPath, String jpgPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mediaPath);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame != null) {
                try (FileOutputStream out = new FileOutputStream(jpgPath)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A byte count for people: "512 B", "1.4 MB".
     */
    public static String A0(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("#0.0").format(size) + " " + units[unit];
    }

    /**
     * Whether the system already leaves this app out of battery optimisation.
     */
    public static boolean X(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Window set-up after setContentView; the screens need nothing beyond their theme.
     */
    public static void N0(boolean enabled, Window window) {
    }

    /**
     * Shows a dialog; a null button text means no such button.
     */
    public static void e(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener positive, String negativeText, DialogInterface.OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positive);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negative);
        }
        builder.show();
    }

    /**
     * Whether a service of this app is running.
     */
    public static boolean a0(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This install's own id, made once and kept in DB.
     */
    public static synchronized String P0(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        String id = prefs.getString("UserID", "");
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("UserID", id).apply();
        }
        return id;
    }
}
