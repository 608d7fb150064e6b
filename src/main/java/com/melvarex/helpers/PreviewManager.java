/*
 * Tracks time-limited issue previews by content id, recording each preview's allowed duration and
 * time already spent, and persists them as encrypted JSON in private storage. A lazily created
 * singleton holds the in-memory list; loadData reads the file asynchronously, rebuilds the list
 * and only then runs its callback, so lookups before that see an empty list.
 * startPreviewForContentId runs a one-second CountDownTimer that writes spent time into the shared
 * Preview object. pausePreview saves and cancels that timer, and changes reach disk only through
 * savePreviewsData.
 */
package com.melvarex.helpers;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.melvarex.model.Preview;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewManager {

    public static final String PREVIEWS_FILE_NAME = "previews";
    public static final String PREVIEWS_LIST = "previewsList";

    /**
     * Tick interval in milliseconds, so spent time advances in whole seconds.
     */
    private static final long UPDATE_PERIOD = 1000;

    private static PreviewManager previewManager;

    private final List<Preview> previewsList;
    private final GenericMagDataHolder genericMagDataHolder;
    /**
     * Kept so saving writes back into the same object that was read, preserving any keys other
     * than PREVIEWS_LIST.
     */
    private JSONObject rootJSONObject;
    private CountDownTimer countDownTimer;

    public static PreviewManager getPreviewManager() {
        if (previewManager == null) {
            previewManager = new PreviewManager();
        }
        return previewManager;
    }

    private PreviewManager() {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        previewsList = new ArrayList<>();
        rootJSONObject = new JSONObject();
    }

    /**
     * If the file does not parse, the previous root and list are kept; the callback runs in either
     * case.
     */
    public void loadData(Runnable onLoadRunnable) {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(genericMagDataHolder, PREVIEWS_FILE_NAME, jsonString -> {
            try {
                rootJSONObject = new JSONObject(jsonString);
                fillPreviewsMapFromJSON(rootJSONObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onLoadRunnable.run();
        });
    }

    /**
     * Rebuilds the list from scratch. Each entry's initialPreviewDuration comes from the matching
     * issue at load time, so that issue must be known to GenericMagDataHolder. A missing array
     * leaves the list empty.
     */
    private void fillPreviewsMapFromJSON(JSONObject rootJSONObject) {
        if(!previewsList.isEmpty()){
            previewsList.clear();
        }
        try {
            JSONArray jsonArray = rootJSONObject.getJSONArray(PREVIEWS_LIST);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObj = jsonArray.getJSONObject(i);
                Preview preview = new Preview();
                preview.fillObjectFromJSON(jObj);
                preview.initialPreviewDuration = genericMagDataHolder.getIssueByContentId(preview.contentId).getPreviewDurationInSeconds();
                previewsList.add(preview);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if a preview session hasn't started yet and if a duration time for preview is set
     * @param contentId : the content id of the {@link Issue} to check the preview for
     * @return true if we can start a new preview session for this issue
     */
    public boolean previewSessionNotStartedYetForContentId(String contentId) {
        // A zero duration means the issue offers no preview.
        if (genericMagDataHolder.getIssueByContentId(contentId).getPreviewDurationInSeconds() == 0) {
            return false;
        }
        // A session counts as not started while spent time is zero or less.
        return getPreviewForContentId(contentId).spentPreviewDuration <= 0;
    }

    /**
     * Example: 125 seconds gives {2, 5}.
     */
    public int[] getDurationInMinutesAndSeconds(int previewDurationInSeconds) {
        int[] timeTab = new int[2];
        timeTab[0] = previewDurationInSeconds / 60; //minutes
        timeTab[1] = previewDurationInSeconds % 60; //seconds
        return timeTab;
    }

    /**
     * When nothing matches, the returned Preview is not added to the list, so changes to it are
     * not saved.
     */
    public Preview getPreviewForContentId(String contentId) {
        for (Preview preview : previewsList) {
            if (TextUtils.equals(preview.contentId, contentId)) {
                return preview;
            }
        }
        return new Preview();
    }

    public void addPreviewForContentId(String contentId, int durationTime) {
        Preview preview = new Preview(contentId, durationTime);
        // Duplicates are detected through List.contains, which relies on Preview.equals.
        if (!previewsList.contains(preview)) {
            previewsList.add(preview);
        }
    }

    /**
     * Start a Preview session for the corresponding Cover (which share the same contentId -> serverKey of the {@link Issue}
     * @param contentId the contentId (serverKey) of the issue linked to the Cover
     * @param onFinishedAction Optionnal : the code to run after the preview time is over
     */
    public void startPreviewForContentId(String contentId, Runnable onFinishedAction) {
        final Preview preview = previewManager.getPreviewForContentId(contentId);
        final Runnable finalOnFinishedAction = onFinishedAction;
        // Resumes from saved progress: initial 300 and spent 120 give 180 s, so the timer runs
        // 180000 ms.
        long timerRemaining = preview.initialPreviewDuration - preview.spentPreviewDuration;
        countDownTimer = new CountDownTimer(timerRemaining * 1000, UPDATE_PERIOD) {
            @Override
            public void onFinish() {
                // Setting spent to the full duration makes later sessions report as started and
                // leaves zero time remaining.
                preview.spentPreviewDuration = preview.initialPreviewDuration;
                if (finalOnFinishedAction != null) {
                    finalOnFinishedAction.run();
                }

            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Total spent equals initial minus time left, because this timer began at initial
                // minus previous spent; 179500 ms left of 300 s gives 300 - 179 = 121.
                preview.spentPreviewDuration = preview.initialPreviewDuration - (millisUntilFinished / 1000);

            }
        }.start();
    }

    /**
     * Handles the state of preview when OS pauses the app
     */
    public void pausePreview() {
        // Saving before cancelling writes the value from the last tick; the write is asynchronous.
        previewManager.savePreviewsData();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Removes only the first matching entry and saves only when something was removed.
     */
    public void removePreviewForContentId(String contentId) {
        final Iterator<Preview> previewIterator = previewsList.iterator();
        while (previewIterator.hasNext()) {
            if(TextUtils.equals(previewIterator.next().contentId, contentId)) {
                previewIterator.remove();
                savePreviewsData();
                break;
            }
        }
    }

    public void savePreviewsData() {
        // Serialisation happens on the calling thread; only the file write is asynchronous, with
        // no completion callback.
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, PREVIEWS_FILE_NAME, storePreviewsListToJSONObject().toString(), null);
    }

    private JSONObject storePreviewsListToJSONObject() {
        try {
            JSONArray previewsArray = new JSONArray();
            for (Preview preview : previewsList) {
                previewsArray.put(preview.parseToJSON());
            }
            rootJSONObject.put(PREVIEWS_LIST, previewsArray);
            return rootJSONObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
