/*
 * Two static helpers: a null-or-blank string test, and opening a URL in the system browser.
 */
package com.melvarex.viewer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class ReaderUtils {

    public static boolean isEmptyString(String string) {
        // Trimming first makes whitespace-only input count as empty, e.g. "  " returns true.
        return string == null || TextUtils.isEmpty(string.trim());
    }

    public static void openWebPageInBrowser(Context context, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the call start an activity from a context that is not an activity.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }
}
