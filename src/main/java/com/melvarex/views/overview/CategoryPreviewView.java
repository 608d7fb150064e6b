package com.melvarex.views.overview;

import android.content.Context;

/**
 * Category module of the overview; it looks and behaves like a rubric preview.
 */
public class CategoryPreviewView extends RubricPreviewView {

    /**
     * It has no behaviour of its own, so every RubricPreviewView change applies here too.
     */
    public CategoryPreviewView(Context context) {
        super(context);
    }
}
