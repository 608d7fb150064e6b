package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.model.ProtectedUrl;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.views.widget.WebWidgetLayout;

import java.util.List;

/**
 * The web search page (rvfSearch / mciSearch of the app data) in the in-app web view, signed as
 * its protection algorithm asks. Nothing is loaded when the app data names no search page.
 */
public class MCSearchFragment extends Fragment {

    private WebWidgetController webWidgetController;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mc_search_layout, container, false);
        WebWidgetLayout webWidgetLayout = view.findViewById(R.id.web_widget_layout);
        // A new controller is created with each view, because onDestroyView destroys the previous
        // one's page.
        webWidgetController = new WebWidgetController(requireActivity(), webWidgetLayout);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The app data keeps a single search page: each search node replaces the list.
        List<ProtectedUrl> protectedUrlList = GenericMagDataHolder.getSharedInstance().getProtectedUrlList();
        // With no search page nothing is loaded, but resume, pause and destroy still reach the
        // controller.
        if (protectedUrlList.isEmpty())
            return;
        ProtectedUrl protectedUrl = protectedUrlList.get(0);
        // The page prefix is signed according to its protection algorithm's name before it is
        // loaded.
        webWidgetController.setUrl(ProtectedURLHelper.buildProtectedWebLink(protectedUrl.getProtectedUrlPrefix(),
                ProtectionAlgoType.parseName(protectedUrl.getProtectionAlgorithmName())));
        webWidgetController.loadWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        webWidgetController.resumeWebPage();
    }

    @Override
    public void onPause() {
        // The page is paused and destroyed before super, mirroring resume, which runs after super.
        webWidgetController.pauseWebPage();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        webWidgetController.destroyWebPage();
        super.onDestroyView();
    }
}
