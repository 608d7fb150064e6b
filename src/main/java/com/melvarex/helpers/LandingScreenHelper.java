package com.melvarex.helpers;

import android.content.Context;

import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.LandingScreenDisplayMode;
import com.melvarex.petrolette.MainActivity;
import com.melvarex.utils.Utils;

/**
 * Decides, each time the app data loads, whether the landing web page is shown, from the app
 * data's URL and display mode.
 */
public class LandingScreenHelper {

    /**
     * Set in "system_prefs" by the landing screen once shown, for the ONCE display mode.
     */
    public static final String LANDING_SCREEN_SHOWN_PREF_NAME = "landing_screen_shown";

    public static boolean landingScreenShouldBeSkipped(MainActivity mainActivity) {
        if (Utils.isEmptyString(AppParameters.LANDING_SCREEN_URL)) return true;

        // A later data refresh does not stack a second page over the one still shown.
        if (mainActivity.getSupportFragmentManager().findFragmentByTag(GenericConst.LANDING_SCREEN_FRAGMENT_TAG) != null) return true;

        if (AppParameters.LANDING_SCREEN_DISPLAY_MODE == LandingScreenDisplayMode.ALWAYS) return false;
        if (AppParameters.LANDING_SCREEN_DISPLAY_MODE == LandingScreenDisplayMode.ONCE)
            return mainActivity.getSharedPreferences(GenericConst.SYSTEM_PREFS, Context.MODE_PRIVATE).getBoolean(LANDING_SCREEN_SHOWN_PREF_NAME, false);

        return true;
    }
}
