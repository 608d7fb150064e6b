/*
 * Binds the toolbar views found after inflation and passes each toolbar action to one callback.
 * Back, clear and options clicks go straight through. The keyboard's search action first hides the
 * keyboard and trims the text. A text watcher keeps the clear button's visibility in step with
 * whether the field holds text. The results part is only exposed through getContentSearchView, so
 * the owner drives it directly. Each listener checks for a callback at the moment of the action,
 * so the callback can be set at any time after inflation.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvarex.petrolette.R;

/**
 * Root of the search screen: a search toolbar (back, keyword field, clear and options buttons)
 * above the ContentSearchView. The keyboard's search key reports the typed phrase.
 */
public class SearchParentLayout extends LinearLayout {

    public interface SearchToolbarCallback {
        void onSearchAction(String searchPhrase);

        void onClearButtonClicked();

        void onOptionsButtonClicked();

        void onBackButtonClicked();
    }

    private EditText searchEditText;
    private View clearButton;
    private ContentSearchView contentSearchView;
    private SearchToolbarCallback searchToolbarCallback;

    public SearchParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        searchEditText = findViewById(R.id.search_edit_text);
        clearButton = findViewById(R.id.search_clear_button);
        contentSearchView = findViewById(R.id.content_search_view);

        findViewById(R.id.search_back_button).setOnClickListener(v -> {
            if (searchToolbarCallback != null) searchToolbarCallback.onBackButtonClicked();
        });
        clearButton.setOnClickListener(v -> {
            if (searchToolbarCallback != null) searchToolbarCallback.onClearButtonClicked();
        });
        findViewById(R.id.search_options_button).setOnClickListener(v -> {
            if (searchToolbarCallback != null) searchToolbarCallback.onOptionsButtonClicked();
        });

        searchEditText.setOnEditorActionListener((textView, actionId, event) -> {
            // Any other action id returns false so the default handling still runs. Only the
            // search key triggers a search.
            if (actionId != EditorInfo.IME_ACTION_SEARCH)
                return false;
            // The keyboard is hidden even when no callback is set. The phrase comes through
            // getSearchPhrase, so it arrives trimmed and may be empty when only spaces were typed.
            hideKeyboard();
            if (searchToolbarCallback != null) searchToolbarCallback.onSearchAction(getSearchPhrase());
            return true;
        });
        // The clear button only shows while the field holds text.
        clearButton.setVisibility(GONE);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for every change, including setText from clearSearchInput, so clearing the
                // field also hides the clear button.
                clearButton.setVisibility(s.length() == 0 ? GONE : VISIBLE);
            }
        });
    }

    public void setSearchToolbarCallback(SearchToolbarCallback searchToolbarCallback) {
        this.searchToolbarCallback = searchToolbarCallback;
    }

    public ContentSearchView getContentSearchView() {
        return contentSearchView;
    }

    /**
     * The typed phrase without its outer spaces.
     */
    public String getSearchPhrase() {
        // Example: "  engine oil " gives "engine oil", and a field holding only spaces gives an
        // empty string.
        return searchEditText.getText().toString().trim();
    }

    public void clearSearchInput() {
        // Fires the text watcher, which hides the clear button. No search action is reported.
        searchEditText.setText("");
    }

    /**
     * Only moves focus. This method does not show the keyboard.
     */
    public void requestSearchInputFocus() {
        searchEditText.requestFocus();
    }

    private void hideKeyboard() {
        // Uses this layout's window token, which belongs to the window holding the field. The null
        // check covers a missing input service.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
