/*
 * Shows the bookmarks list by building a frame container in code and adding a BookmarksFragment
 * into it once, through the child fragment manager.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.petrolette.R;

/**
 * The Bookmarks tab: hosts a BookmarksFragment as its child.
 */
public class BookmarksParentFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The id lets the transaction and the lookup in onViewCreated find the child.
        final FrameLayout childContainer = new FrameLayout(requireContext());
        childContainer.setId(R.id.bookmarks_container);
        return childContainer;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager restores the child itself on recreation.
        if (getChildFragmentManager().findFragmentById(R.id.bookmarks_container) == null) {
            // Runs only on first creation, when the container is still empty.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.bookmarks_container, new BookmarksFragment())
                    .commit();
        }
    }
}
