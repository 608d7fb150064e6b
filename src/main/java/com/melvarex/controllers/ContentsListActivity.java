package com.melvarex.controllers;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.petrolette.GenericMagDataHolder;

/**
 * Hosts the cover grid of one rubric or category. It is started by UIActionManager
 * (OPEN_RUBRIC_VIEW) with the extra containerId, which goes to ContentsListFragment; the title is
 * the rubric's or category's name.
 */
public class ContentsListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String containerId = getIntent().getStringExtra("containerId");
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // The same id is looked up both as a rubric and as a category. The rubric's name is used
        // when the rubric is not nil; otherwise the category's name is the title.
        IssueRubric issueRubric = genericMagDataHolder.getRubricById(containerId);
        IssueCategory issueCategory = genericMagDataHolder.getCategoryById(containerId);
        setTitle(!issueRubric.isNil() ? issueRubric.getRubricName() : issueCategory.getCategoryName());
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ContentsListFragment.newInstance(containerId)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this activity and goes back to whatever started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
