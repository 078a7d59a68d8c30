package com.ralronia.aegis.core.session;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ralronia.aegis.core.http.HttpResponse;
import com.ralronia.aegis.core.network.HttpMethod;
import com.ralronia.aegis.core.network.NetworkClient;

import java.net.URL;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A thread-safe network handler
 *
 */
class NetworkHandler implements SessionEventSink, Handler.Callback {
    /**
     * Every request runs in order on this one thread. Calls from any thread are serialized, which
     * is what makes the class thread-safe.
     */
    private final HandlerThread thread;
    private final Handler handler;
    private final NetworkClient connector;
    private Headers headers;

    private static class RequestMessage {
        URL url;
        String payload;
        SessionHelper.SessionCallback callback;

        RequestMessage(URL url, String payload, SessionHelper.SessionCallback callback) {
            this.url = url;
            this.payload = payload;
            this.callback = callback;
        }
    }

    NetworkHandler() {
        this.connector = new NetworkClient();
        headers = new Headers.Builder().build();
        thread = new HandlerThread("DefaultRH:NetworkThread");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public void registerCallback(String url,
                                 String json,
                                 SessionHelper.SessionCallback callback) {
        try {
            URL requestUrl = new URL(url);
            final RequestMessage msg = new RequestMessage(requestUrl, json, callback);
            // Message code 1 is a PUT with a callback and code 2 a PATCH without one. The codes
            // must match handleMessage.
            handler.obtainMessage(1, msg).sendToTarget();
        } catch (Throwable th) {
            // A malformed URL reaches the caller as the unwrapped MalformedURLException, and
            // nothing is queued.
            throw sneakyThrow(th);
        }
    }

    @Override
    public void sendEvent(String url, String json) {
        try {
            URL requestUrl = new URL(url);
            final RequestMessage msg = new RequestMessage(requestUrl, json, null);
            handler.obtainMessage(2, msg).sendToTarget();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public void close() {
        // Messages already due still run. Later-dated messages and anything sent after this are
        // dropped.
        thread.quitSafely();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                final RequestMessage putMessage = (RequestMessage) msg.obj;
                putRequest(putMessage.url, putMessage.payload, putMessage.callback);
                return true;
            case 2:
                final RequestMessage patchMessage = (RequestMessage) msg.obj;
                patchRequest(patchMessage.url, patchMessage.payload);
                return true;
            default:
                // Unknown codes return false, so the Handler falls back to its own handleMessage.
                return false;
        }
    }

    /**
     * Make a PUT request
     *
     * @param url      The URL to call
     * @param json     The JSON to make the request with
     * @param callback The callback to return the result to
     */
    private void putRequest(@NonNull URL url,
                            @NonNull final String json,
                            @NonNull SessionHelper.SessionCallback callback) {
        // Blocks the handler thread, so requests queued behind this one wait for it.
        HttpResponse response = connector.send(url, HttpMethod.PUT, headers, json);
        if (!response.isSuccessful()) {
            if (response.getError() != null) {
                DeviceInfo.logDebug("DefaultRH", Log.getStackTraceString(response.getError()));
            }
            // The callback is always invoked exactly once. It receives null on HTTP failure,
            // unparsable JSON or a missing "session".
            invokeCallback(null, callback);
            return;
        }
        try {
            String sessionId = parseSession(response.getBody());
            invokeCallback(sessionId, callback);
        } catch (JSONException e) {
            DeviceInfo.logDebug("DefaultRH", Log.getStackTraceString(e));
            invokeCallback(null, callback);
        }
    }

    /**
     * Make a PATCH request
     *
     * @param url  (endpoint)
     * @param json (the JSON to make the request with)
     */
    private void patchRequest(@NonNull URL url, @NonNull final String json) {
        // Only a failure is logged
        HttpResponse response = connector.send(url, HttpMethod.PATCH, headers, json);
        if (response.getError() != null) {
            DeviceInfo.logDebug("DefaultRH", Log.getStackTraceString(response.getError()));
            return;
        }
    }

    /**
     * Called after the response is obtained from the session API
     *
     * @param sessionId     The session ID obtained from the API, if any
     * @param callback The callback to return the result to
     */
    private void invokeCallback(String sessionId, @NonNull SessionHelper.SessionCallback callback) {
        try {
            callback.onResult(sessionId);
        } catch (Exception e) {
            DeviceInfo.logDebug("DefaultRH", "init callback failure " + Log.getStackTraceString(e));
        }
    }

    /**
     * Obtain the session ID from the response
     *
     * @param response The response to parse the session ID from
     * @return The session ID, if present
     * @throws JSONException if parsing fails
     */
    private String parseSession(@NonNull String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        // getString throws when "session" is absent. The caller turns that into a null result.
        return jsonObject.getString("session");
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
