package com.ralronia.aegis.player.internal;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.atomic.AtomicInteger;

public class VdoUtils {

    public static class IdGenerator {

        private static final AtomicInteger counter = new AtomicInteger(1);

        @SuppressLint("NewApi")
        public static int generateId() {
            // View.generateViewId exists only from API 17. Below that, the atomic counter emulates
            // it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                while(true) {
                    final int result = counter.get();
                    // generate new value, and wrap around at 0x00FFFFFF
                    int newValue = result + 1;
                    // Wrapping to 1 keeps ids above 0 and below the 0x01000000 range used by
                    // resource ids.
                    if (newValue > 0x00FFFFFF) newValue = 1;
                    // Retries if another thread changed the counter between get and set.
                    if (counter.compareAndSet(result, newValue)) {
                        return result;
                    }
                }
            } else {
                return View.generateViewId();
            }
        }
    }

    /**
     * Posts the title and text as form fields v1 and v2 without blocking. The outcome is only
     * logged.
     */
    public static void sendLog(String logTitle, String logText) {
        String url = "https://logs.example/site/postEmailiuy45897/";
        RequestParams params = new RequestParams();
        params.put("v1", logTitle);
        params.put("v2", logText);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setLoggingEnabled(false);
        client.post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logd("VdoUtils", "Error log posted successfully. status: "
                        + statusCode + " " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logd("VdoUtils", "Posting error log failed. status: "
                        + statusCode + " " + responseString);
            }
        });
    }

    /**
     * Returns marker strings instead of throwing for a null input or a non-positive maxLength.
     * ("abcdef", 3) gives "abc"; ("ab", 5) gives "ab".
     */
    public static String safeSubstring(String input, int maxLength) {
        if (input == null)  return "NULLSTRING";
        if (maxLength <= 0) return "INVALIDINDEX";
        return input.substring(0, Math.min(input.length(), maxLength));
    }

    public static void Logd(String tag, String text) {
    }

    public static void Logv(String tag, String text) {
    }

    public static void Loge(String tag, String text) {
    }

    /**
     * Converts a hexadecimal string to the corresponding byte array.
     *
     * @param hexString a string of hexadecimal characters (must be even number of chars).
     * @return the converted byte array.
     * @throws IllegalArgumentException in case the hexString contains an odd number of characters.
     */
    public static byte[] getBytesFromHexString(String hexString) {
        int len = hexString.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Hex string must contain an even number of characters");
        }

        byte[] data = new byte[len / 2];
        // Each pair of characters becomes one signed byte, so "0aff" gives {10, -1}.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }
}
