/*
 * Reads the screen width and converts dp to pixels from the display metrics.
 */
package app.media;

import android.content.Context;
import android.content.res.Resources;

public final class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(float dp) {
        // Rounds half up: 10 dp at density 2.75 gives 28 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
