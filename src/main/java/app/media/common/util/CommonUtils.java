/*
 * Pulls the payload out of a pairing QR code.
 */
package app.media.common.util;

public final class CommonUtils {
    private static final String QR_PREFIX = "iTransfer.Pair.QRcode?";

    /**
     * The JSON that follows the pairing prefix of a scanned code, or "" for any other text.
     */
    public static String parseQRResult(String text) {
        // The prefix match is case-sensitive. Null or other text gives "", which callers test by
        // length.
        if (text == null || !text.startsWith(QR_PREFIX)) {
            return "";
        }
        return text.substring(QR_PREFIX.length());
    }
}
