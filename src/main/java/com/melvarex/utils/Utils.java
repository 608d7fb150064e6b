package com.melvarex.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the whole app: strings, dates, hashes, network state, screen units.
 * Timestamps handled here are in seconds (as the server sends publicationTimestamp).
 */
public class Utils {

    //tag of the editor subscription dialog shown by UIActionManager
    private static final String EDITOR_SUBSCRIPTION_FRAGMENT_TAG = "editor_subscription_fragment";

    //region<Strings>
    public static boolean isEmptyString(String string) {
        return TextUtils.isEmpty(string);
    }

    public static CharSequence textFromHtml(String html) {
        // Null is read as an empty text.
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Joins the strings with ", ", e.g. [a, b] gives "a, b".
     */
    public static String formatStringList(List<String> stringList) {
        // An empty list gives an empty string.
        return TextUtils.join(", ", stringList);
    }

    /**
     * True when both lists hold the same strings, whatever their order; two null lists are equal.
     */
    public static boolean compareTwoStringLists(List<String> firstList, List<String> secondList) {
        if (firstList == null || secondList == null) {
            return firstList == secondList;
        }
        // Sizes and distinct values are compared, so duplicates are not counted: [a, a, b] equals
        // [a, b, b].
        return firstList.size() == secondList.size() && new HashSet<>(firstList).equals(new HashSet<>(secondList));
    }
    //endregion<Strings>

    //region<Hashes>
    /**
     * SHA-1 of the UTF-8 bytes as lower-case hex; a null value is hashed as "".
     */
    public static String sha1(String value) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            return toHex(messageDigest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Gives "" when the platform has no SHA-1.
            return "";
        }
    }

    /**
     * HMAC-SHA1 of the value with the key, as lower-case hex.
     */
    public static String HMAC(String value, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA1");
        // A null key or value throws NullPointerException here or below.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return toHex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Each byte gives two digits, -1 as ff, so a 20-byte SHA-1 gives 40 characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
    //endregion<Hashes>

    //region<Dates>
    /**
     * Formats a timestamp in seconds as a long local date, e.g. "15 janvier 2024".
     */
    public static String timestampToDateString(long timestamp) {
        // Seconds to milliseconds: 1700000000 becomes 1700000000000; the date is shown in the
        // device time zone.
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(new Date(timestamp * 1000L));
    }

    /**
     * Parses a "yyyy-MM-dd" date (anything after the day is ignored) into a timestamp in seconds,
     * or 0 when the date cannot be read.
     */
    public static long getTimestampFromDateString(String date) {
        if (isEmptyString(date)) {
            return 0;
        }
        try {
            // Parsed at midnight of the device time zone, leniently, so out-of-range fields roll
            // over; Locale.US keeps the digits ASCII.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime() / 1000L;
        } catch (ParseException e) {
            return 0;
        }
    }
    //endregion<Dates>

    //region<Issue preview images>
    /**
     * Extract images are served under the previewImagesDownloadUrl of the application data:
     * {@code <base>/<contentId>/hd/<pageIndex>.jpg}, pageIndex 0-based.
     */
    public static String getHDThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        return getPreviewImageUrl(issue, "hd", pageIndex);
    }

    /**
     * Same as the HD url with the "small" folder: {@code <base>/<contentId>/small/<pageIndex>.jpg}.
     */
    public static String getSmallThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        return getPreviewImageUrl(issue, "small", pageIndex);
    }

    private static String getPreviewImageUrl(Issue issue, String size, int pageIndex) {
        // A null base is read as empty.
        String baseUrl = AppParameters.PREVIEW_IMAGES_BASE_URL == null ? "" : AppParameters.PREVIEW_IMAGES_BASE_URL;
        if (baseUrl.endsWith("/")) {
            // One trailing slash is dropped so the path gets no double slash: "base/" gives
            // "base/42/hd/3.jpg" for content 42, page 3.
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        // Locale.US keeps the page number in ASCII digits.
        return String.format(Locale.US, "%s/%s/%s/%d.jpg", baseUrl, issue.contentId, size, pageIndex);
    }
    //endregion<Issue preview images>

    //region<Network>
    public static boolean isNetworkReachable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Connected, not merely connecting.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Only a connected Wi-Fi network counts; Ethernet or mobile data give false.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service means no network.
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Adds the user's tracking consent to a web page url as "consent=1" or "consent=0".
     */
    public static String appendConsentParamToUrl(String url) {
        // The parameter is encoded and added after any query the url already has.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("consent", AppParameters.DATA_TRACKING_ACTIVATED ? "1" : "0")
                .build().toString();
    }

    public static void openWebPageInBrowser(Context context, String url) {
        if (isEmptyString(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed to start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app to open the url, nothing happens.
            e.printStackTrace();
        }
    }
    //endregion<Network>

    //region<UI>
    public static int convertDpToPx(Context context, int dp) {
        // E.g. 8dp at density 2.75 gives 22px; the result is rounded, not truncated.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Spacing in pixels between the covers of an issue grid (8dp).
     */
    public static int computeSpacingForIssueGridView(Context context) {
        return convertDpToPx(context, 8);
    }

    public static void hideKeyboardFromView(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Dismisses the editor subscription screen if it is shown.
     */
    public static void closeEditorSubscriptionScreen(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(EDITOR_SUBSCRIPTION_FRAGMENT_TAG);
        // A null or other fragment is skipped; dismissing with state loss still works after the
        // activity saved its state.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    public static int getFlagImmutable() {
        // FLAG_IMMUTABLE exists from API 23; below it, 0 leaves the flags unchanged.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
    //endregion<UI>

    /**
     * Runs the task on the application's shared thread pool.
     */
    public static void executeTask(Runnable task) {
        GenericMagDataHolder.getSharedInstance().getExecutor().execute(task);
    }
}
