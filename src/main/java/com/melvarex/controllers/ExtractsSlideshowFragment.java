/*
 * Shows a list of issue extracts in a full-screen dialog with swipeable pages. newInstance
 * serialises each IssueExtract to a JSON string and stores the list with the issue content id in
 * the arguments, and onCreate parses them back. onViewCreated hands the list to a pager adapter
 * that builds one ExtractFragment per page; each page receives its extract as a JSON string again
 * and loads the thumbnail and extract URLs into an ExtractPageView. onResume records an extract
 * screen event for the issue unless the resume follows an orientation change.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.Issue;
import com.melvarex.model.JSONParcelable;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.ExtractPageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment dialog to display extracts in a slideshow.
 * Use the {@link ExtractsSlideshowFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ExtractsSlideshowFragment extends AppCompatDialogFragment {
    /**
     * Argument key for the issue content id used to look up the issue when logging the screen
     * event.
     */
    private static final String CONTENT_ID = "contentId";
    /**
     * Argument key for the extracts, stored as a string list of serialised JSON objects.
     */
    private static final String EXTRACTS_LIST = "extracts_list";

    private List<IssueExtract> extractList;
    private String contentId;
    private ViewPager viewPager;
    /**
     * Set in onViewStateRestored when the orientation changed, and cleared at the end of each
     * onResume after it has suppressed one screen event.
     */
    private boolean rotated;

    public static ExtractsSlideshowFragment newInstance(@NonNull String magazineContentId, @NonNull List<IssueExtract> extractList) {
        ExtractsSlideshowFragment fragment = new ExtractsSlideshowFragment();
        // Transform extract list to JSON list
        ArrayList<String> jsonList = new ArrayList<>();
        for (IssueExtract extract : extractList) {
            // Serialising to strings lets the extracts be stored in the Bundle and rebuilt by
            // parseExtractList when the fragment is recreated.
            jsonList.add(extract.parseToJSON().toString());
        }
        Bundle args = new Bundle();
        args.putStringArrayList(EXTRACTS_LIST, jsonList);
        args.putString(CONTENT_ID, magazineContentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the full-screen, frameless style is in place before the dialog is
        // created.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        parseExtractList();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!rotated) {
            Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
            if(issue != null) {
                // The publisher id is preferred; a null or empty one falls back to the content id,
                // and an unknown content id records no event.
                if(issue.idForPublisher == null || Utils.isEmptyString(issue.idForPublisher)) {
                    AnalyticsManager.getAnalyticsManagerInstance().addScreen("EXTRAIT", issue.contentId, null);
                } else {
                    AnalyticsManager.getAnalyticsManagerInstance().addScreen("EXTRAIT", issue.idForPublisher, null);
                }
            }
        }
        rotated = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && (savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation)) {
            rotated = true;
        } else {
            rotated = false;
        }
    }

    /**
     * Missing arguments yield an empty list and a null content id; a string that fails to parse is
     * still added as an extract with unset fields, so the page count always matches the stored
     * list.
     */
    private void parseExtractList() {
        extractList = new ArrayList<>();
        ArrayList<String> jsonList = null;

        if (getArguments() != null) {
            contentId = requireArguments().getString(CONTENT_ID);
            jsonList = requireArguments().getStringArrayList(EXTRACTS_LIST);
        }

        if (jsonList == null) {
            jsonList = new ArrayList<>();
        }

        for (String jsonString : jsonList) {
            IssueExtract extract = new IssueExtract();
            try {
                extract.fillObjectFromJSON(new JSONObject(jsonString));
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            extractList.add(extract);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.extracts_layout, container);
        // The inflated layout has to contain a ViewPager with id view_pager, because onViewCreated
        // sets the adapter on it.
        viewPager = root.findViewById(R.id.view_pager);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ExtractsViewPagerAdapter adapter = new ExtractsViewPagerAdapter(getChildFragmentManager());
        // The adapter keeps this list reference, so it needs the list before setAdapter triggers
        // getCount.
        adapter.setPageExtractList(extractList);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Committing with state loss lets the dialog be added even after the host's state was
        // saved; any IllegalStateException from the transaction is only logged.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Model class holding extract path information.
     */
    public static class IssueExtract implements JSONParcelable {
        // URL of the extract
        private String extractUrl;
        // URL of corresponding thumbnail
        private String thumbUrl;

        public IssueExtract() {
        }

        public IssueExtract(String extractUrl, String thumbUrl) {
            this.extractUrl = extractUrl;
            this.thumbUrl = thumbUrl;
        }

        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) {
            // optString returns an empty string for a missing key, so a field omitted when
            // serialising comes back as empty rather than null.
            extractUrl = jsonObject.optString("extractUrl");
            thumbUrl = jsonObject.optString("thumbUrl");
        }

        @Override
        public JSONObject parseToJSON() {
            JSONObject jsonObject = new JSONObject();
            try {
                // putOpt skips null values, so a null URL is simply absent from the JSON.
                jsonObject.putOpt("extractUrl", extractUrl);
                jsonObject.putOpt("thumbUrl", thumbUrl);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * A fragment displaying an extract page using {@link ExtractPageView}.
     * Use the {@link ExtractFragment#newInstance} factory method to
     * create an instance of this fragment.
     */
    public static class ExtractFragment extends Fragment {
        // Bundle parameters
        private static final String EXTRACT_DATA = "extractData";

        // Layout components
        private ExtractPageView extractPageView;

        public static ExtractFragment newInstance(@NonNull IssueExtract pageExtract) {
            ExtractFragment fragment = new ExtractFragment();
            // Prepare parameters
            Bundle args = new Bundle();
            args.putString(EXTRACT_DATA, pageExtract.parseToJSON().toString());
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            extractPageView = (ExtractPageView) inflater.inflate(R.layout.extract_page_layout, container, false);
            return extractPageView;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            String extractJsonString = requireArguments().getString(EXTRACT_DATA);
            IssueExtract extract = new IssueExtract();
            try {
                // On a parse failure the extract keeps null URLs and loadCover is still called
                // with them.
                extract.fillObjectFromJSON(new JSONObject(extractJsonString));
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            extractPageView.loadCover(extract.thumbUrl, extract.extractUrl);
        }
    }

    /**
     * {@link FragmentStatePagerAdapter} used to display all extract for the slideshow.
     * Internally store extracts as a list of {@link IssueExtract}.
     */
    private static class ExtractsViewPagerAdapter extends FragmentStatePagerAdapter {
        private List<IssueExtract> pageExtractList;

        public ExtractsViewPagerAdapter(@NonNull FragmentManager fm) {
            // With this behaviour only the visible page is resumed; neighbouring pages kept by the
            // pager stop at STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void setPageExtractList(@NonNull List<IssueExtract> pageExtractList) {
            this.pageExtractList = pageExtractList;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // A new fragment is built for each requested position, since this adapter can destroy
            // off-screen pages and ask for them again.
            return ExtractFragment.newInstance(pageExtractList.get(position));
        }

        @Override
        public int getCount() {
            // Depends on setPageExtractList having been called first, which onViewCreated does
            // before setAdapter.
            return pageExtractList.size();
        }
    }
}
