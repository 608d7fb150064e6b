/*
 * Shows a dialog listing the pages of one issue where a search matched. newInstance puts the
 * content id, the formatted keyword text, the filtered keywords and the page numbers into the
 * arguments. onCreateDialog looks up the issue to use its name as the title and builds one row per
 * page. A tap on a row calls openIssueAtPage, which builds an OPEN_ISSUE_VIEW action, runs it
 * through UIActionManager and closes the dialog.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.model.Issue;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pages of one issue where a search matched. A tap on a page opens the issue details with an
 * action_json asking the reader to start at that page (START_PAGE, 0-based) and to highlight the
 * search keywords on the matching pages (PAGED_SEARCH_KEYWORDS, PAGED_SEARCH_LOOKUP_PAGES, 0-based
 * too).
 */
public class SearchDetailsFragment extends DialogFragment {

    /**
     * These four keys are read both when the dialog is built and when a page is tapped, so both
     * places see the same arguments.
     */
    private static final String CONTENT_ID = "contentId";
    private static final String FORMATTED_SEARCH_KEYWORD = "formattedSearchKeyword";
    private static final String FILTERED_KEYWORDS = "filteredKeywords";
    private static final String PAGES_NUMBER_LIST = "pagesNumberList";

    /**
     * The page numbers are the server's, starting at 1.
     */
    public static SearchDetailsFragment newInstance(String contentId, String formattedSearchKeyword, ArrayList<String> filteredKeywords, List<Integer> pagesNumberList) {
        SearchDetailsFragment searchDetailsFragment = new SearchDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CONTENT_ID, contentId);
        bundle.putString(FORMATTED_SEARCH_KEYWORD, formattedSearchKeyword);
        bundle.putStringArrayList(FILTERED_KEYWORDS, filteredKeywords);
        // The list is copied into an ArrayList because putIntegerArrayList only accepts that type.
        bundle.putIntegerArrayList(PAGES_NUMBER_LIST, new ArrayList<>(pagesNumberList));
        searchDetailsFragment.setArguments(bundle);
        return searchDetailsFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle arguments = requireArguments();
        // The issue must be known to the data holder, because its issueName is read below for the
        // dialog title.
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(arguments.getString(CONTENT_ID));
        ArrayList<Integer> pagesNumberList = arguments.getIntegerArrayList(PAGES_NUMBER_LIST);

        View view = requireActivity().getLayoutInflater().inflate(R.layout.search_details_layout, null);
        TextView keywordsTextView = view.findViewById(R.id.description_text_view);
        keywordsTextView.setText(arguments.getString(FORMATTED_SEARCH_KEYWORD));

        List<String> pageLabels = new ArrayList<>();
        // Labels are built in the same order as the page list. For example, pages [3, 7] give two
        // rows formatted from R.string.search_details_page with 3 and 7.
        for (Integer pageNumber : pagesNumberList) {
            pageLabels.add(getString(R.string.search_details_page, pageNumber));
        }
        ListView pagesListView = view.findViewById(R.id.pages_list_view);
        pagesListView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, pageLabels));
        // The row position is used as an index into pagesNumberList, which works because the
        // labels keep the list's order.
        pagesListView.setOnItemClickListener((parent, itemView, position, id) -> openIssueAtPage(pagesNumberList.get(position)));

        return new AlertDialog.Builder(requireContext())
                .setTitle(issue.issueName)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void openIssueAtPage(int pageNumber) {
        Bundle arguments = requireArguments();
        UIAction openIssueAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        openIssueAction.addParameter("contentId", arguments.getString(CONTENT_ID));
        try {
            JSONObject readerParams = new JSONObject();
            // Converts to the reader's 0-based numbering. Tapping page 5 sends START_PAGE 4.
            readerParams.put("START_PAGE", pageNumber - 1);
            readerParams.put("PAGED_SEARCH_KEYWORDS", new JSONArray(arguments.getStringArrayList(FILTERED_KEYWORDS)));
            JSONArray lookupPages = new JSONArray();
            // Every matching page is shifted the same way, so [3, 7] becomes [2, 6] and lines up
            // with START_PAGE.
            for (Integer matchingPage : arguments.getIntegerArrayList(PAGES_NUMBER_LIST)) {
                lookupPages.put(matchingPage - 1);
            }
            readerParams.put("PAGED_SEARCH_LOOKUP_PAGES", lookupPages);
            openIssueAction.addParameter("action_json", readerParams.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The action runs before dismiss, while requireActivity is still available.
        UIActionManager.performUIAction(requireActivity(), openIssueAction);
        dismiss();
    }
}
