/*
 * STAND-IN: the device's Widevine DRM (android.media.MediaDrm, its native part), which Robolectric
 * 4.18.1 has no shadow of; a test names it in @Config(shadows = StandInMediaDrm.class). It reports
 * Widevine at L3, opens sessions and makes key requests (its request data is the init data it was
 * given, the manifest's pssh), so the SDK sends its licence request. It grants nothing: every key
 * response is refused.
 */
package com.ralronia.aegis.stubs;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(MediaDrm.class)
public class StandInMediaDrm {

    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static final AtomicInteger sessions = new AtomicInteger();

    @Implementation
    protected static boolean isCryptoSchemeSupportedNative(byte[] uuid, String mimeType, int securityLevel) {
        ByteBuffer widevine = ByteBuffer.allocate(16).putLong(WIDEVINE.getMostSignificantBits())
                .putLong(WIDEVINE.getLeastSignificantBits());
        return Arrays.equals(uuid, widevine.array());
    }

    @Implementation
    protected byte[] openSessionNative(int securityLevel) {
        return ByteBuffer.allocate(4).putInt(sessions.incrementAndGet()).array();
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
                                                      HashMap<String, String> optionalParameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        throw new DeniedByServerException("the stand-in DRM grants no keys");
    }

    @Implementation
    protected String getPropertyString(String name) {
        return "securityLevel".equals(name) ? "L3" : "";
    }
}
