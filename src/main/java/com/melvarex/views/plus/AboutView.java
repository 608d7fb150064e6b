/*
 * Binds an about screen inflated from XML. onFinishInflate looks up the logo, editor text,
 * developed-by text and label icon, and the setters then fill them. Both images go through one
 * helper that skips empty URLs and otherwise loads with Glide and a placeholder. The editor text
 * is parsed from HTML with tappable links. The setters use the views found in onFinishInflate, so
 * they can only run after inflation has finished.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

/**
 * Écran "À propos" : logo de l'éditeur, texte de présentation et, si la signature est visible,
 * la mention "Développé par" avec son logo.
 */
public class AboutView extends LinearLayout
{
    private ImageView logoImageView;
    private TextView editorTextView;
    private TextView developedByTextView;
    private ImageView labelIconImageView;

    public AboutView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        logoImageView = findViewById(R.id.logo_image_view);
        editorTextView = findViewById(R.id.editor_text_view);
        // Without a LinkMovementMethod, links in the HTML text would be displayed but would not
        // respond to taps.
        editorTextView.setMovementMethod(LinkMovementMethod.getInstance());
        developedByTextView = findViewById(R.id.developed_by_text_view);
        labelIconImageView = findViewById(R.id.label_icon_image_view);
    }

    public void setLogoUrl(String logoUrl)
    {
        loadImage(logoUrl, logoImageView);
    }

    public void setEditorText(String editorText)
    {
        editorTextView.setText(Utils.textFromHtml(editorText));
    }

    public void setLabelIconUrl(String labelIconUrl)
    {
        loadImage(labelIconUrl, labelIconImageView);
    }

    /**
     * Hides the text and its logo together. Nothing in this class shows them again.
     */
    public void hideDevelopedByTextView()
    {
        developedByTextView.setVisibility(View.GONE);
        labelIconImageView.setVisibility(View.GONE);
    }

    private void loadImage(String url, ImageView imageView)
    {
        // An empty URL returns before any request, so the image view keeps whatever it showed
        // before, without even the placeholder.
        if (Utils.isEmptyString(url)) return;

        Glide.with(getContext().getApplicationContext())
                .load(url)
                .placeholder(R.drawable.ic_icon_placeholder)
                .into(imageView);
    }
}
