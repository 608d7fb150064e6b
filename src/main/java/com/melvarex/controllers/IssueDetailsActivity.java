package com.melvarex.controllers;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the details screen of one issue. It is started by UIActionManager (OPEN_ISSUE_VIEW) with
 * the extras contentId, and optionally action_json and categoryId, which go to
 * IssueDetailsFragment unchanged.
 */
public class IssueDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // action_json and categoryId may be absent from the intent. getStringExtra then
            // returns null, and the fragment gets that null as is.
            IssueDetailsFragment issueDetailsFragment = IssueDetailsFragment.newInstance(intent.getStringExtra("contentId"), intent.getStringExtra("action_json"), intent.getStringExtra("categoryId"));
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, issueDetailsFragment).commit();
        }
    }
}
