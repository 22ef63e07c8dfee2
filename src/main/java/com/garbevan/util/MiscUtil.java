/*
 * Static helpers for an Android app: symbolic links made by running the shell's ln, UTC time
 * values, version strings packed into integers, hex digests (SHA-1, HMAC-SHA1, file MD5), JSON
 * arrays built from lists, bitmaps decoded from files or URLs, and file names taken from URL
 * paths. No method keeps state. The digest helpers share convertByteArrayToHexString to render
 * their bytes, and getVerifier builds on getSHA.
 */
package com.garbevan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;

import com.garbevan.JSONSerializable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

public class MiscUtil {

    /**
     * Returns false without running anything when the target is missing. An existing file at the
     * link path is deleted first, because ln -s fails if the destination already exists.
     */
    public static boolean createSymbolicLink(String target, String symbolicLink) throws IOException, InterruptedException {
        boolean result = false;
        File sourceFile = new File(target);
        if (sourceFile.exists()) {
            File destinationFile = new File(symbolicLink);
            if (destinationFile.exists()) {
                destinationFile.delete();
            }
            
            // Pass the paths as separate arguments so whitespace in them is not split
            Process process = Runtime.getRuntime().exec(new String[] { "ln", "-s", target, symbolicLink });
            // waitFor blocks until ln exits. Only exit code 0 counts as success.
            if (process.waitFor() == 0) {
                result = true;
            }
        }
        return result;
    }
    
    public static Time convertStringToTime(String dateStr) {
        Time time = new Time("UTC");
        // Malformed input makes parse3339 throw TimeFormatException rather than return an empty
        // time.
        time.parse3339(dateStr);
        return time;
    }
    
    public static Time getCurrentTime() {
    	Time time = new Time("UTC");
    	time.setToNow();
        return time;
    }
    
    public static long getUnixTime() {
    	// Whole seconds since the epoch. The division truncates any partial second.
    	return System.currentTimeMillis() / 1000;
    }

	/**
	 * Packs the parts as major*10000 + minor*100 + patch, so "4.0.3" gives 40003 and "2.1" gives
	 * 20100. Any other part count returns -1, and a non-numeric part throws NumberFormatException.
	 * Results stay distinct only while minor and patch are below 100.
	 */
	public static int convertStringVersionToInteger(String versionStr) {
		String[] strs = versionStr.split("\\.");
		if (!(strs.length == 2 || strs.length == 3))
			return -1;
		int intVer1 = Integer.parseInt(strs[0]);
		int intVer2 = Integer.parseInt(strs[1]);
		int intVer3 = 0;
		if (strs.length == 3)
			intVer3 = Integer.parseInt(strs[2]);
		return 10000 * intVer1 + 100 * intVer2 + intVer3;
	}
    
    public static String getOSVersion() {
        String result = "0.0.0";
        // The three-part form is tried first so a release like "4.0.3" is not cut down to "4.0".
        // A one-number release (Android 9 on) reads as "<n>.0"; else the result stays "0.0.0".
        Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+");
        // find matches anywhere in the release string, so "4.4.2-custom" still yields "4.4.2".
        Matcher matcher = pattern.matcher(Build.VERSION.RELEASE);
        if (matcher.find()) {
            result = matcher.group();
        } else {
            pattern = Pattern.compile("\\d+\\.\\d+");
            // A two-part release keeps two parts: "4.4" becomes "4.4.0", whose first match is
            // "4.4".
            matcher = pattern.matcher(Build.VERSION.RELEASE + ".0");
            if (matcher.find()) {
                result = matcher.group();
            }
        }
        return result;
    }
    
    public static boolean existsInAssetsDirectory(Context context, String fileName) {
        try {
            // Only the root of the assets folder is listed, so files in subfolders are reported
            // absent. An IOException is also treated as absent.
            String[] list = context.getAssets().list("");
            for (String name : list) {
                if (name.equals(fileName)) {
                    return true;
                }
            }
        } catch (IOException e) {
        }
        return false;
    }

    public static String convertByteArrayToHexString(byte[] arrayBytes) {
        // Signum 1 reads the bytes as an unsigned value. The zero-padded width keeps leading zero
        // bytes, so {0x00, 0x0f} becomes "000f" rather than "f".
        return String.format("%0" + (arrayBytes.length*2) + "x", new BigInteger(1, arrayBytes));
    }

    public static String getSHA(String plainText) {
        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        // getBytes uses the platform default charset, which is UTF-8 on Android. The result is 40
        // hex characters.
        digest.update(plainText.getBytes());
        byte[] hashBytes = digest.digest();
        return convertByteArrayToHexString(hashBytes);
    }

    public static String getSHA1WithSecret(String msg, String secret) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
        String algorithm = "HmacSHA1";

        SecretKeySpec key = new SecretKeySpec(secret.getBytes(), algorithm);

        Mac mac = Mac.getInstance(algorithm);
        mac.init(key);

        // The HMAC-SHA1 of the message keyed by the secret, also rendered as 40 hex characters.
        byte[] bytes = mac.doFinal(msg.getBytes());

        return convertByteArrayToHexString(bytes);
    }

    public static String getVerifier(String gameSecret, String sessionId, int dedupCounter) {
        // The parts are joined with no separator, and the counter is written in decimal: "s" +
        // "abc" + 7 hashes "sabc7".
        String message = gameSecret + sessionId + dedupCounter;
        return MiscUtil.getSHA(message);
    }
    
    public static String getMD5FromFile(String path) throws FileNotFoundException {
        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        InputStream is = new FileInputStream(path);
        is = new DigestInputStream(is, digest);
        try {
            // Each byte read through the DigestInputStream is fed into the digest, so draining the
            // stream hashes the whole file.
            while (is.read() != -1) {}
            is.close();
        } catch (IOException e) {
            return null;
        }
        byte[] hashBytes = digest.digest();
        return convertByteArrayToHexString(hashBytes);
    }
    
    public static JSONArray convertToJSONArray(List<? extends JSONSerializable> list) {
        JSONArray jsonArray = new JSONArray();
        for (JSONSerializable serializable : list) {
            // Each element's JSON object is added in list order.
            jsonArray.put(serializable.toJSONObject());
        }
        return jsonArray;
    }
    
    public static Bitmap createBitmap(File file) throws FileNotFoundException {
        InputStream is = new FileInputStream(file);
        // decodeStream returns null when the bytes are not a decodable image. Errors when closing
        // the stream are ignored.
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
        }
        return bitmap;
    }
    
    public static Bitmap createBitmap(Uri uri) throws IOException {
        // A URI whose scheme java.net.URL does not support throws MalformedURLException here.
        URL imageUrl = new URL(uri.toString());
        URLConnection conn = imageUrl.openConnection();
        conn.setDoInput(true);
        conn.connect();
        InputStream is = conn.getInputStream();
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        is.close();
        return bitmap;
    }
    
    public static String getFileNameFromURL(URL url) throws IllegalArgumentException {
        String fileName = null;
        if (url == null) {
            throw new IllegalArgumentException();
        }
        // For "/img/a.png" this yields "a.png". Because split drops trailing empty strings,
        // "/img/" yields "img", "/" yields an empty array so null is returned, and an empty path
        // yields "".
        String[] pathElements = url.getPath().split("/");
        if (pathElements.length > 0) {
            fileName = pathElements[pathElements.length - 1];
        }
        return fileName;
    }
    
}
