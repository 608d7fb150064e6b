/*
 * Builds the article list screen of the reflow reader. onViewCreated copies the activity's
 * articles and turns each into a row holder with title, subtitle, page label, thumbnail path and
 * selection flag, then hands the list to ReflowArticlesListView. Clicks come back through the list
 * view callback and go on to the host context as ArticleSelectedListener, which onAttach stores
 * and onDetach clears. setCurrentArticleIndex only affects rows built after it is called; later
 * highlights go through highlightArticleAtIndex.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.model.ReflowArticle;
import com.melvarex.petrolette.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ReflowArticlesListFragment extends Fragment {

    public interface ArticleSelectedListener{
        void onArticleSelectedAtIndex(int index);
    }

    private ReflowArticlesListView reflowArticlesListView;
    private List<ReflowArticle> articlesList;
    private String issueRootPath;
    private List<ReflowArticleListItemView.ArticleListItemViewAdapter> articleListItemViewAdapterList;
    private int currentArticleIndex;
    private ArticleSelectedListener articleSelectedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        reflowArticlesListView = (ReflowArticlesListView) inflater.inflate(R.layout.reflow_articles_list_layout,
                container, false);

        return reflowArticlesListView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement ArticleSelectedListener; otherwise the cast throws
        // ClassCastException when the fragment attaches.
        this.articleSelectedListener = (ArticleSelectedListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reflowArticlesListView.setReflowArticlesListViewCallback(reflowArticlesListViewCallback);

        // The hosting activity must be a ReflowActivity. Its articles are added to a new list, so
        // this fragment's list is a separate list object.
        ReflowActivity reflowActivity = (ReflowActivity) requireActivity();
        articlesList = new ArrayList<>();
        articlesList.addAll(reflowActivity.getArticlesList());
        issueRootPath = reflowActivity.getIssueRootPath();
        fillReflowViewAdaptersFromModel();

        reflowArticlesListView.fillViewWithData(articleListItemViewAdapterList);
    }

    private final ReflowArticlesListView.ReflowArticlesListViewCallback reflowArticlesListViewCallback = index -> {
        //Transmitting the clicked index to the attached activity
        articleSelectedListener.onArticleSelectedAtIndex(index);
    };

    public void setCurrentArticleIndex(int currentArticleIndex) {
        this.currentArticleIndex = currentArticleIndex;
    }

    private void fillReflowViewAdaptersFromModel(){
        articleListItemViewAdapterList = new ArrayList<>();

        for (int i = 0; i < articlesList.size(); i++) {
            ReflowArticleListItemView.ArticleListItemViewAdapter viewAdapter = new ReflowArticleListItemView.ArticleListItemViewAdapter();

            ReflowArticle reflowArticle = articlesList.get(i);

            viewAdapter.title = reflowArticle.title;
            viewAdapter.description = reflowArticle.subtitle;
            // Stays 0 for an article with no pages, so its thumbnail path still points at 0.bin.
            int pageOfTheThumb = 0;
            if (!reflowArticle.getAssociatedPagesNumbers().isEmpty()) {
                int minPageNumber = Collections.min(reflowArticle.getAssociatedPagesNumbers());
                int maxPageNumber = Collections.max(reflowArticle.getAssociatedPagesNumbers());
                // Pages 3, 4 and 5 give the range label with 3 and 5; a single page, or repeats of
                // one page, give the single page label.
                if (maxPageNumber > minPageNumber) {
                    viewAdapter.pages = getString(R.string.article_pages_range, minPageNumber, maxPageNumber);
                } else {
                    viewAdapter.pages = getString(R.string.page_number, maxPageNumber);
                }
                // One less than the lowest page: pages 3 to 5 read thumbCache/2.bin.
                pageOfTheThumb = Collections.min(reflowArticle.getAssociatedPagesNumbers()) - 1;
            }
            viewAdapter.thumbFilePath = String.format(Locale.US, "%s/thumbCache/%d.bin",
                    issueRootPath, pageOfTheThumb);
            // Compares with the index stored before this runs; if setCurrentArticleIndex has not
            // been called, the field's default 0 marks the first article.
            viewAdapter.isSelected = currentArticleIndex == i;

            viewAdapter.accessibilityDescription = getString(R.string.access_reflow_article_description,
                    viewAdapter.title,
                    viewAdapter.pages);
            articleListItemViewAdapterList.add(viewAdapter);
        }
    }

    public void highlightArticleAtIndex(int index, boolean animate){
        reflowArticlesListView.selectArticleFromListViewAtPosition(index, animate);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.articleSelectedListener = null;
    }
}
