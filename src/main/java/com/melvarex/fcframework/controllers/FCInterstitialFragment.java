package com.melvarex.fcframework.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melvarex.fcframework.helpers.Utils;
import com.melvarex.fcframework.model.FCInterstitialParams;
import com.melvarex.petrolette.R;

/**
 * Affiche l'interstitiel en plein écran : l'image de l'orientation de la publicité (ou de
 * l'écran, si elle est faite pour les deux), fermée par son bouton ou au bout de sa durée. Un
 * appui sur l'image prévient le listener et ouvre l'adresse de redirection.
 */
public class FCInterstitialFragment extends DialogFragment
{
	private FCInterstitialParams interstitialParams;

	public static FCInterstitialFragment newInstance(FCInterstitialParams interstitialParams)
	{
		FCInterstitialFragment fragment = new FCInterstitialFragment();
		// Kept only in a field, not in the arguments, so a recreated fragment has null params and
		// closes itself in onCreate.
		fragment.interstitialParams = interstitialParams;
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// No title and a full-screen theme, so the image fills the screen.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		// Les paramètres ne survivent pas à une recréation : l'interstitiel n'est pas réaffiché.
		if (interstitialParams == null) dismissAllowingStateLoss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fc_interstitial_layout, container, false);
		// The layout is still returned when the params are null, so the pending dismissal
		// completes without reading them.
		if (interstitialParams == null) return view;

		// 0 means the ad suits both orientations, and the screen's orientation decides. Any value
		// other than landscape selects the portrait image.
		int orientation = interstitialParams.getAdOrientation() != 0 ? interstitialParams.getAdOrientation() : getResources().getConfiguration().orientation;
		String imagePath = orientation == Configuration.ORIENTATION_LANDSCAPE ? interstitialParams.getLandscapeImagePath() : interstitialParams.getPortraitImagePath();

		ImageView imageView = view.findViewById(R.id.fc_interstitial_image_view);
		// decodeFile returns null for a missing or unreadable file, and the ImageView then shows
		// nothing.
		imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		imageView.setOnClickListener(v -> onInterstitialClicked());
		view.findViewById(R.id.fc_interstitial_close_button).setOnClickListener(v -> dismiss());

		if (interstitialParams.getDurationInSeconds() > 0)
			view.postDelayed(this::dismissAllowingStateLoss, interstitialParams.getDurationInSeconds() * 1000L);

		return view;
	}

	private void onInterstitialClicked()
	{
		// The listener is told before the redirection opens.
		if (interstitialParams.getListener() != null) interstitialParams.getListener().onInterstitialClicked();

		if (!Utils.isEmptyString(interstitialParams.getRedirectionURL()))
		{
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(interstitialParams.getRedirectionURL())));
			}
			catch (ActivityNotFoundException e)
			{
				// Aucun navigateur : l'interstitiel se ferme simplement.
			}
		}
		// The interstitial closes in every case, whether or not a URL was opened.
		dismiss();
	}
}
