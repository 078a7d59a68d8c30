package com.ralronia.aegis.core.security.widevine;

import android.media.MediaDrm;

import androidx.media3.common.C;

/**
 * The Widevine security level of the device: L1 decrypts and decodes in trusted hardware, L3 in
 * software.
 */
public enum DrmLevel {
    L1,
    L3;

    /**
     * The level the device's Widevine reports; L3 when it reports no other, or has no Widevine.
     */
    public static DrmLevel ofDevice() {
        if (!MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID)) {
            return L3;
        }
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
            return "L1".equals(mediaDrm.getPropertyString("securityLevel")) ? L1 : L3;
        } catch (Exception e) {
            return L3;
        } finally {
            if (mediaDrm != null) mediaDrm.release();
        }
    }
}
