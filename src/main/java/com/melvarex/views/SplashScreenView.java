package com.melvarex.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvarex.petrolette.R;

import java.io.File;

/**
 * Splash screen: a background image, the logo in the middle and a signature logo at the bottom.
 * The layout's default images stay until a file downloaded by an earlier run replaces them.
 */
public class SplashScreenView extends FrameLayout {

    private ImageView backgroundImageView;
    private ImageView logoImageView;
    private ImageView signatureLogoImageView;

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The image views exist only once inflation finishes; the setters below must not be called
        // before that.
        backgroundImageView = findViewById(R.id.splash_background_image_view);
        logoImageView = findViewById(R.id.splash_logo_image_view);
        signatureLogoImageView = findViewById(R.id.splash_signature_image_view);
    }

    public void setBackgroundBitmapFromFile(File backgroundFile) {
        // Decodes the whole file synchronously on the calling thread, with no downsampling
        // options.
        backgroundImageView.setImageBitmap(BitmapFactory.decodeFile(backgroundFile.getAbsolutePath()));
    }

    public void setLogoBitmapFromFile(File logoFile) {
        logoImageView.setImageBitmap(BitmapFactory.decodeFile(logoFile.getAbsolutePath()));
    }

    public void setSignatureLogoBitmapFromFile(File signatureFile) {
        signatureLogoImageView.setImageBitmap(BitmapFactory.decodeFile(signatureFile.getAbsolutePath()));
    }

    /**
     * GONE rather than INVISIBLE, so the signature frees its space in the layout.
     */
    public void hideSignatureLogo() {
        signatureLogoImageView.setVisibility(GONE);
    }
}
