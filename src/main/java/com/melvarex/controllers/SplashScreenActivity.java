/*
 * Shows a full-screen splash using cached images where present, and two seconds later opens the
 * main screen, passing on any "action" extra. The image URLs come from the "system_prefs"
 * preferences. ImageFetcher maps each URL to a local PNG file path, and an image is applied only
 * if its file exists; otherwise the layout's own image stays. The delayed opening is posted on the
 * splash view and removed in onDestroy.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.petrolette.MainActivity;
import com.melvarex.petrolette.R;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.views.SplashScreenView;

import java.io.File;

public class SplashScreenActivity extends AppCompatActivity {
	
	private SplashScreenView splashScreenView;
	private Runnable openMainScreenRunnable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, since the window decor is
		// fixed once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash_screen_layout);
		splashScreenView = findViewById(R.id.splash_screen_layout);
		
		showLoadedImagesIfAvailable();
		
		// Extras are read once here and captured by the runnable. Only the "action" string is
		// passed on, and a null extras bundle starts MainActivity without it.
		final Bundle extras = getIntent().getExtras();
		openMainScreenRunnable = () -> {
			Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
			
			// Set the launch action if available
			if (extras != null) {
				mainIntent.putExtra("action", extras.getString("action"));
			}
			
			startActivity(mainIntent);
			// Finishing takes the splash off the back stack, so Back from the main screen does not
			// return to it.
			SplashScreenActivity.this.finish();
		};
		splashScreenView.postDelayed(openMainScreenRunnable, 2000);
	}
	
	@Override
	protected void onDestroy() {
		// Leaving the splash, or its recreation, cancels the pending opening of the main screen.
		splashScreenView.removeCallbacks(openMainScreenRunnable);
		super.onDestroy();
	}
	
	private void showLoadedImagesIfAvailable() {
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("system_prefs", Context.MODE_PRIVATE);
		
		String backgroundFilePathString = ImageFetcher.getImageFilePathFromURL(sharedPreferences.getString("splash_bk_url", null), Bitmap.CompressFormat.PNG);
		File backgroundFile = new File(backgroundFilePathString);
		if (!Utils.isEmptyString(backgroundFilePathString) && backgroundFile.exists()) {
			splashScreenView.setBackgroundBitmapFromFile(backgroundFile);
		}
		
		String logoFilePathString = ImageFetcher.getImageFilePathFromURL(sharedPreferences.getString("splash_logo_url", null), Bitmap.CompressFormat.PNG);
		File logoFile = new File(logoFilePathString);
		if (!Utils.isEmptyString(logoFilePathString) && logoFile.exists()) {
			splashScreenView.setLogoBitmapFromFile(logoFile);
		}
		
		String signatureURL = sharedPreferences.getString("splash_signature_logo_url", null);
		// The value "gone" is a marker rather than a URL: it hides the signature logo instead of
		// loading a file.
		if (TextUtils.equals(signatureURL, "gone")) {
			splashScreenView.hideSignatureLogo();
		} else {
			String signatureFilePathString = ImageFetcher.getImageFilePathFromURL(signatureURL, Bitmap.CompressFormat.PNG);
			File signatureFile = new File(signatureFilePathString);
			if (!Utils.isEmptyString(signatureFilePathString) && signatureFile.exists()) {
				splashScreenView.setSignatureLogoBitmapFromFile(signatureFile);
			}
		}
	}
	
}
