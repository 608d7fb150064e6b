/*
 * Wraps the search tab in a toolbar whose title comes from the menuText argument. An
 * MCSearchFragment is added into R.id.mc_search_container of this fragment's own layout through
 * the child fragment manager.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvarex.petrolette.R;

/**
 * The web search tab: a title bar with the tab's title above an MCSearchFragment child.
 */
public class MCSearchParentFragment extends Fragment {

    /**
     * Argument key shared by newInstance, which writes it, and onCreateView, which reads it.
     */
    private static final String MENU_TEXT = "menuText";

    /**
     * The title travels in the arguments Bundle so it survives recreation, when the system
     * rebuilds the fragment from its saved arguments.
     */
    public static MCSearchParentFragment newInstance(String menuText) {
        MCSearchParentFragment mcSearchParentFragment = new MCSearchParentFragment();
        Bundle bundle = new Bundle();
        bundle.putString(MENU_TEXT, menuText);
        mcSearchParentFragment.setArguments(bundle);
        return mcSearchParentFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mc_search_parent_layout, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // requireArguments throws if the fragment was created without newInstance.
        toolbar.setTitle(requireArguments().getString(MENU_TEXT));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager restores the child itself on recreation.
        if (getChildFragmentManager().findFragmentById(R.id.mc_search_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.mc_search_container, new MCSearchFragment())
                    .commit();
        }
    }
}
