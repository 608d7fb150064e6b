/*
 * Shows a dialog with two radio groups for the search mode and the sort order. The int[2] given to
 * newInstance is used as indexes into the button id arrays to decide which buttons start checked.
 * On OK, the checked ids are turned back into indexes by indexOf and passed to the callback, if
 * one is set. Cancel sends nothing. The callback is a plain field, not stored in the arguments, so
 * a recreated dialog has none until it is set again.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melvarex.petrolette.R;

/**
 * Search options: the search mode (all words, any word or the exact phrase) and the sort order
 * (relevance or date). The choice goes back as an int[2], index 0 the mode (0 AND, 1 OR, 2 EQUAL)
 * and index 1 the sort (0 relevance, 1 date), when the dialog is validated.
 */
public class SearchOptionsPopup extends DialogFragment {

    public interface SearchOptionsPopupCallback {
        void onSearchOptionsChanged(int[] searchOptions);
    }

    /**
     * The position of each id in these arrays is the value used in the int[]. Reordering them
     * changes what 0, 1 and 2 mean for every caller.
     */
    private static final int[] MODE_BUTTON_IDS = {R.id.search_mode_and_button, R.id.search_mode_or_button, R.id.search_mode_exact_button};
    private static final int[] SORT_BUTTON_IDS = {R.id.sort_relevance_button, R.id.sort_date_button};

    private SearchOptionsPopupCallback searchOptionsPopupCallback;

    public static SearchOptionsPopup newInstance(int[] searchOptions) {
        SearchOptionsPopup searchOptionsPopup = new SearchOptionsPopup();
        Bundle bundle = new Bundle();
        bundle.putIntArray("search_options", searchOptions);
        searchOptionsPopup.setArguments(bundle);
        return searchOptionsPopup;
    }

    public void setSearchOptionsPopupCallback(SearchOptionsPopupCallback searchOptionsPopupCallback) {
        this.searchOptionsPopupCallback = searchOptionsPopupCallback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The mode must be 0 to 2 and the sort 0 or 1. Any other value is out of range for the id
        // arrays.
        int[] searchOptions = requireArguments().getIntArray("search_options");
        View view = requireActivity().getLayoutInflater().inflate(R.layout.search_options_layout, null);
        RadioGroup modeRadioGroup = view.findViewById(R.id.search_mode_radio_group);
        RadioGroup sortRadioGroup = view.findViewById(R.id.sort_radio_group);
        modeRadioGroup.check(MODE_BUTTON_IDS[searchOptions[0]]);
        sortRadioGroup.check(SORT_BUTTON_IDS[searchOptions[1]]);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.search_options_title)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // With no callback set, OK closes the dialog and the choice is lost.
                    if (searchOptionsPopupCallback == null)
                        return;
                    int[] newSearchOptions = {indexOf(MODE_BUTTON_IDS, modeRadioGroup.getCheckedRadioButtonId()),
                            indexOf(SORT_BUTTON_IDS, sortRadioGroup.getCheckedRadioButtonId())};
                    searchOptionsPopupCallback.onSearchOptionsChanged(newSearchOptions);
                })
                .create();
    }

    /**
     * Maps a checked button id back to its position. For example, the date button in
     * SORT_BUTTON_IDS gives 1.
     */
    private static int indexOf(int[] ids, int id) {
        for (int index = 0; index < ids.length; index++) {
            if (ids[index] == id)
                return index;
        }
        // An unknown id, such as the -1 that RadioGroup returns when nothing is checked, falls
        // back to 0, meaning AND or relevance.
        return 0;
    }
}
