/*
 * Builds a horizontally scrolling strip of tappable labels inside one LinearLayout child,
 * appending one label per addLink call in call order. Each label's click listener captures its own
 * container id and passes it to a callback held through a weak reference. A tap does nothing while
 * no callback is set or once the callback has been collected.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Horizontally scrolling row of rubric names; a tap reports the rubric or category id of the name.
 */
public class RubricShortcutsView extends HorizontalScrollView {

    public interface RubricShortcutsViewCallback {
        void onShortcutClicked(String containerId);
    }

    /**
     * The scroll view's only child, since a HorizontalScrollView takes one direct child. Every
     * label goes in here, laid out side by side by the default horizontal orientation.
     */
    private final LinearLayout linksLayout;
    /**
     * Starts as an empty reference, so the click listener can call get() without first checking
     * the reference itself. The view never keeps the callback alive.
     */
    private WeakReference<RubricShortcutsViewCallback> rubricShortcutsViewCallbackWeakReference = new WeakReference<>(null);

    public RubricShortcutsView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        linksLayout = new LinearLayout(context);
        addView(linksLayout);
    }

    /**
     * Replaces any earlier callback. The caller must keep its own reference, or taps stop being
     * reported once the callback is collected.
     */
    public void setRubricShortcutsViewCallback(RubricShortcutsViewCallback rubricShortcutsViewCallback) {
        rubricShortcutsViewCallbackWeakReference = new WeakReference<>(rubricShortcutsViewCallback);
    }

    /**
     * @param containerId the rubric or category id the link opens
     * @param name        the text shown
     */
    public void addLink(String containerId, String name) {
        TextView linkTextView = new TextView(getContext());
        // 10 dp is converted to pixels for the screen density and applied to all four sides,
        // widening the tap area around each name.
        int padding = Utils.convertDpToPx(getContext(), 10);
        linkTextView.setPadding(padding, padding, padding, padding);
        linkTextView.setText(name);
        linkTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        // Each listener captures its own containerId, so every label reports its own id however
        // many links are added after it.
        linkTextView.setOnClickListener(v -> {
            if (rubricShortcutsViewCallbackWeakReference.get() != null)
                rubricShortcutsViewCallbackWeakReference.get().onShortcutClicked(containerId);
        });
        // Labels are appended at the end and appear left to right in call order. Nothing here
        // removes earlier labels.
        linksLayout.addView(linkTextView);
    }
}
