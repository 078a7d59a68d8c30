/*
 * Gives the Cast framework its configuration when it initialises. It sets a media notification
 * with three actions, two of which appear in the compact view, and sends both the notification and
 * the expanded controller to CustomExpandedControlsActivity. It sets launch options that accept
 * Android receivers, a fixed receiver application id, and an image picker that chooses artwork by
 * image type.
 */
package com.ralronia.aegis.cast;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.Arrays;
import java.util.List;

/**
 * {@link com.google.android.gms.cast.framework.OptionsProvider} implementation for
 * use during cast initialisation from vdo sdk.
 */

public class VdoCastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        List<String> buttonActions = Arrays.asList(
                MediaIntentReceiver.ACTION_SKIP_NEXT,
                MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_STOP_CASTING);
        // Indices into buttonActions: 1 is toggle playback and 2 is stop casting, so skip-next
        // shows only in the expanded notification. Each index must stay below the list size of
        // three.
        int[] compatButtonActionsIndices = new int[] {1, 2};

        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(buttonActions, compatButtonActionsIndices)
                .setTargetActivityClassName(CustomExpandedControlsActivity.class.getName())
                .build();

        CastMediaOptions castMediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new CastImagePicker())
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(CustomExpandedControlsActivity.class.getName())
                .build();

        // Lets the framework launch an Android receiver app on devices that support one.
        LaunchOptions launchOptions = new LaunchOptions.Builder()
                .setAndroidReceiverCompatible(true)
                .build();

        // The framework uses this id to pick which receiver application to launch.
        String receiverAppId = "CAST_RECEIVER_APP_ID";
        return new CastOptions.Builder()
                .setLaunchOptions(launchOptions)
                .setReceiverApplicationId(receiverAppId)
                .setCastMediaOptions(castMediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null means no session providers beyond the built-in Cast one.
        return null;
    }

    private static class CastImagePicker extends ImagePicker {

        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints) {
            // The type is read before the null checks, so imageHints must not be null. For
            // example, with images [A, B, C], a notification request gets B.
            int type = imageHints.getType();
            if (mediaMetadata != null && mediaMetadata.hasImages()) {
                List<WebImage> images = mediaMetadata.getImages();
                // A single image is always used. With two or more, the route dialog's background
                // gets the first image and any other type gets the second.
                return (images.size() == 1) ? images.get(0) : ((type ==
                        IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND) ? images.get(0) : images.get(1));
            }
            // Without metadata or images no artwork is supplied.
            return null;
        }
    }
}
