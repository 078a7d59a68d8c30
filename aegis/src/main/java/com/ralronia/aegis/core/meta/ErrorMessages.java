/*
 * Maps each error code the SDK reports to a fixed English message through one switch. Codes on the
 * same case line share a message. Any code that is not listed gets the generic text "Error "
 * followed by the number, so a string is always returned.
 */
package com.ralronia.aegis.core.meta;

/**
 * The stock message of each error code the SDK reports, for when the server gives none.
 */
public final class ErrorMessages {

    /**
     * Private, so the class is never instantiated; getMessage is called statically.
     */
    private ErrorMessages() {
    }

    /**
     * For example, getMessage(5150) and getMessage(5153) both return the licence-request text,
     * while getMessage(42) falls through to default and returns "Error 42".
     */
    public static String getMessage(int code) {
        switch (code) {
            case 3100: return "The video's meta could not be read";
            case 4101: return "The playback info or the downloaded media's data could not be read";
            case 5110: return "The video could not be loaded";
            case 5112: return "A media request was refused";
            case 5113: return "A media server failed";
            case 5114: return "A media request failed; check the network";
            case 5126: return "The video's meta could not be fetched";
            case 5127: return "The meta request was refused";
            case 5128: return "The meta server failed; try again later";
            case 5129: return "The video's meta could not be fetched; check the network";
            case 5130: return "The manifest could not be fetched";
            case 5132: return "The manifest request was refused";
            case 5133: return "The manifest server failed";
            case 5135: return "No video with this id";
            case 5150: case 5153: return "The licence request failed";
            case 5151: return "The licence request failed; check the network";
            case 5152: return "The licence server failed";
            case 5154: return "The licence server's certificate is not trusted";
            case 5156: return "The secure connection to the licence server failed";
            case 5160: return "The downloaded video could not be read";
            case 5161: return "A file of the downloaded video is missing";
            // Three codes share this line; giving any of them its own case means removing it here,
            // since Java rejects a duplicate case label at compile time.
            case 1250: case 6155: case 6156: return "The protected video could not be played";
            case 1253: return "The device is not provisioned for protected playback";
            case 2005: return "The licence server refused the licence";
            case 6157: return "The DRM system was reset";
            case 6161: case 6192: return "The DRM system is busy";
            case 6163: return "The video could not be decrypted";
            case 6164: return "The licence server denied the device";
            case 6166: return "The licence request could not be made";
            case 6172: return "The licence could not be applied";
            case 6176: case 6177: case 6197: return "The device could not be provisioned";
            case 6178: return "The provisioning server refused the device";
            case 6179: return "The provisioning server failed";
            case 6181: return "The provisioning response could not be applied";
            case 6186: return "The downloaded licence could not be restored";
            case 6187: case 6191: return "The licence has expired";
            case 6190: return "No key for the video";
            case 6193: return "The display is not protected enough for this video";
            // This returns the same text as 6163, so a caller that must tell these codes apart
            // needs the code itself, not the message.
            case 6194: case 6196: return "The video could not be decrypted";
            case 6198: return "Provisioning failed; check the network";
            case 6101: case 1204: return "An unexpected playback error occurred";
            case 6120: return "The video could not be rendered";
            case 6121: return "The captions could not be shown";
            case 6122: return "No decoder for the video";
            case 6130: return "The media could not be parsed";
            // Codes not listed above, including negative ones such as -1, still produce a message
            // rather than null.
            default: return "Error " + code;
        }
    }
}
