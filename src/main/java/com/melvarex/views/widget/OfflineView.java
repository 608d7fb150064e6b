package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvarex.petrolette.R;

/**
 * Centred message telling the user that the content needs a network connection.
 */
public class OfflineView extends AppCompatTextView {

    public OfflineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // This runs after the XML attributes are applied, so it overrides any android:text set in
        // the layout.
        setText(R.string.error_no_network);
    }
}
