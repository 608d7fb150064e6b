/*
 * Builds a full-screen ViewPager2 from intent extras, with one page per slide string. Each page is
 * a FrameLayout whose first child is the image and whose second is the legend, and
 * onBindViewHolder fills them by index after splitting the string. The 1-based start extra becomes
 * a 0-based page index. With a positive duration, a main-looper handler moves to the next page,
 * wrapping only when repeated, until onDestroy removes it.
 */
package com.melvarex.viewer.view.fullscreen;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;
import java.util.Locale;

/**
 * Full-screen slideshow. Each slide comes as "path#scaleType#legend"; the start position is
 * 1-based and the automatic slide duration is in seconds (0: none).
 */
public class FullScreenDiapoActivity extends Activity {

    /**
     * Bound to the main looper, so the runnable can change the pager directly.
     */
    private final Handler autoSlideHandler = new Handler(Looper.getMainLooper());
    private ViewPager2 viewPager;
    private int slideCount;
    private boolean repeated;
    private int autoSlideSeconds;

    private final Runnable autoSlideRunnable = new Runnable() {
        @Override
        public void run() {
            // Starts from the pager's current item, so after a manual swipe the next automatic
            // move continues from the page the user reached.
            int next = viewPager.getCurrentItem() + 1;
            if (next < slideCount || repeated) {
                // Example with 4 slides: from index 3, next is 4, which becomes 4 % 4 = 0 only
                // when repeated; otherwise the chain stops.
                viewPager.setCurrentItem(next % slideCount);
                autoSlideHandler.postDelayed(this, autoSlideSeconds * 1000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> slides = getIntent().getStringArrayListExtra("diapo_slide_list_key");
        boolean marksShown = getIntent().getBooleanExtra("diapo_show_marks_key", false);
        slideCount = slides.size();
        repeated = getIntent().getBooleanExtra("diapo_is_repeated_key", false);
        autoSlideSeconds = getIntent().getIntExtra("diapo_auto_slide_key", 0);

        viewPager = new ViewPager2(this);
        viewPager.setBackgroundColor(getIntent().getIntExtra("background_color_key", Color.BLACK));
        viewPager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                FrameLayout slideLayout = new FrameLayout(parent.getContext());
                slideLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The image must stay child 0 and the legend child 1, because onBindViewHolder
                // finds them by index.
                slideLayout.addView(new ImageView(parent.getContext()));
                TextView legendTextView = new TextView(parent.getContext());
                legendTextView.setTextColor(Color.WHITE);
                slideLayout.addView(legendTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                return new RecyclerView.ViewHolder(slideLayout) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // The limit of 3 keeps any further # in the legend, e.g. "a.jpg#CENTER#Part #2"
                // gives path a.jpg, scale CENTER and legend "Part #2".
                String[] slide = slides.get(position).split("#", 3);
                ImageView imageView = (ImageView) ((FrameLayout) holder.itemView).getChildAt(0);
                imageView.setScaleType(ImageView.ScaleType.valueOf(slide[1]));
                imageView.setImageBitmap(BitmapFactory.decodeFile(slide[0]));
                // With marks shown, position 0 of 5 slides reads "1/5  " followed by the legend.
                String legend = marksShown ? String.format(Locale.getDefault(), "%d/%d  %s", position + 1, slideCount, slide[2]) : slide[2];
                ((TextView) ((FrameLayout) holder.itemView).getChildAt(1)).setText(legend);
            }

            @Override
            public int getItemCount() {
                return slideCount;
            }
        });
        // The extra is 1-based and defaults to 1; it is clamped at 0, so 0 or a negative value
        // opens the first slide. false skips the scroll animation.
        viewPager.setCurrentItem(Math.max(0, getIntent().getIntExtra("diapo_position_key", 1) - 1), false);
        setContentView(viewPager);

        if (autoSlideSeconds > 0) {
            autoSlideHandler.postDelayed(autoSlideRunnable, autoSlideSeconds * 1000L);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting chain from outliving the activity.
        autoSlideHandler.removeCallbacks(autoSlideRunnable);
        super.onDestroy();
    }
}
