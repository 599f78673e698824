/*
 * Sizes a side panel from the screen configuration and judges text direction from the default
 * locale.
 */
package it.evvaria.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class ScreenUtils {
    /**
     * Screens at least 600dp wide at their smallest, or in landscape, get a fixed 320dp panel;
     * others get the screen width minus 56dp. At density 2.0 a 720px portrait phone gets 720 - 112
     * = 608px.
     */
    public static int getPanelWidth(Resources resources) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (resources.getConfiguration().smallestScreenWidthDp >= 600
                    || resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return (int) (320 * resources.getDisplayMetrics().density);
            } else {
                return (int) (resources.getDisplayMetrics().widthPixels - (resources.getDisplayMetrics().density * 56));
            }
        } else {
            // smallestScreenWidthDp is only available from API 13, so older devices use the
            // current width in dp, widthPixels divided by density.
            if (resources.getDisplayMetrics().widthPixels / resources.getDisplayMetrics().density >= 600
                    || resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return (int) (320 * resources.getDisplayMetrics().density);
            } else {
                return (int) (resources.getDisplayMetrics().widthPixels - (resources.getDisplayMetrics().density * 56));
            }
        }
    }

    public static boolean isRightToLeft() {
        // Only the first character of the default locale's display name is tested, so a name
        // beginning with a Hebrew or Arabic letter counts as right-to-left.
        int directionality = Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }
}
