/*
 * Sends the user to this app's page in the system settings.
 */
package app.media.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class SystemSettings {

    /**
     * Opens this app's page in the system settings.
     */
    public static void openAppSettings(Context context) {
        // The package URI selects this app's details screen. A failure to start it, such as no
        // activity handling the intent, is printed and ignored.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
