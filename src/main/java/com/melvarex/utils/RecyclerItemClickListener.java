/*
 * Watches touches passing through a RecyclerView without consuming them and feeds them to a
 * gesture detector. A completed tap calls onItemClick from the intercept method, and a long press
 * calls onItemLongClick from the detector callback. The last RecyclerView seen there is kept so
 * that the long-press callback, which receives only the event, can find the row under the finger.
 */
package com.melvarex.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on the rows of a RecyclerView into item click callbacks with the
 * adapter position of the row.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private final OnRecycledItemClickListener onRecycledItemClickListener;
    private final GestureDetector gestureDetector;
    private RecyclerView recyclerView;

    public RecyclerItemClickListener(Context context, OnRecycledItemClickListener onRecycledItemClickListener) {
        this.onRecycledItemClickListener = onRecycledItemClickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true for the finger-up
                // of a tap, which is the signal onInterceptTouchEvent uses to fire onItemClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The field stays null until a first event has gone through onInterceptTouchEvent.
                if (recyclerView == null) {
                    return;
                }
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && onRecycledItemClickListener != null) {
                    // The position can be RecyclerView.NO_POSITION when the row is not bound to an
                    // adapter position, such as during removal.
                    onRecycledItemClickListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        recyclerView = rv;
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (gestureDetector.onTouchEvent(e) && child != null && onRecycledItemClickListener != null) {
            onRecycledItemClickListener.onItemClick(child, rv.getChildAdapterPosition(child));
        }
        // Never intercepting leaves scrolling and the rows' own touch handling working alongside
        // these callbacks.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnRecycledItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
