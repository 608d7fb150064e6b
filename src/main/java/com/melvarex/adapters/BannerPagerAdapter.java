/*
 * Drives an endless banner carousel. The pager reports an enormous page count, and getItem folds
 * each position back into the image list with a modulo, so swiping keeps cycling through the same
 * images. Each page is a fragment that inflates a banner item view. In a step posted after view
 * creation, it fills the view with the image's background and foreground URLs and forwards taps to
 * the shared listener. Both setImagesList and setBannerImageClickListener must be called before
 * the pager requests pages.
 */
package com.melvarex.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melvarex.model.BannerEntry;
import com.melvarex.petrolette.R;
import com.melvarex.views.overview.BannerItemView;

import java.util.List;

public class BannerPagerAdapter extends FragmentStatePagerAdapter {

    private List<BannerEntry.BannerImage> bannerImageList;
    private BannerImageClickListener bannerImageClickListener;

    public BannerPagerAdapter(@NonNull final FragmentManager fm) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(final int position) {
        // Folds the pager position into the list. With 3 images, position 7 gives 7 % 3 = 1, so
        // pages 1, 4, 7 and so on all show the second image.
        final int bannerImageIndex = position % bannerImageList.size();
        return BannerImageFragment.newInstance(bannerImageList.get(bannerImageIndex), bannerImageClickListener);
    }

    public void setImagesList(final List<BannerEntry.BannerImage> bannerImageList) {
        this.bannerImageList = bannerImageList;
    }

    public void setBannerImageClickListener(final BannerImageClickListener bannerImageClickListener) {
        this.bannerImageClickListener = bannerImageClickListener;
    }

    @Override
    public int getCount() {
        // This count lets swiping go on far past the end of the real list. The actual number of
        // images matters only through the modulo in getItem.
        return Integer.MAX_VALUE;
    }

    public interface BannerImageClickListener {
        void onBannerImageClicked(@NonNull final BannerEntry.BannerImage bannerImage);
    }

    public static class BannerImageFragment extends Fragment {

        private BannerEntry.BannerImage bannerImage;
        private BannerImageClickListener bannerImageClickListener;
        private BannerItemView bannerItemView;

        /**
         * As with the application pages, state is kept in fields and not in arguments, so a
         * fragment recreated by the framework holds neither an image nor a listener.
         */
        public static BannerImageFragment newInstance(@NonNull final BannerEntry.BannerImage bannerImage, @NonNull final BannerImageClickListener bannerImageClickListener) {
            final BannerImageFragment bannerImageFragment = new BannerImageFragment();
            bannerImageFragment.bannerImage = bannerImage;
            bannerImageFragment.bannerImageClickListener = bannerImageClickListener;
            return bannerImageFragment;
        }

        @Override
        public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
            // attachToRoot is false because the framework attaches the page view. The layout root
            // must be a BannerItemView for the cast to succeed.
            bannerItemView = (BannerItemView) inflater.inflate(R.layout.overview_banner_item_layout, container, false);
            return bannerItemView;
        }

        @Override
        public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
            view.post(() -> {
                // A page restored by the framework has no banner image, so nothing is bound.
                if (bannerImage == null) return;
                final BannerItemView.BannerItemViewAdapter bannerItemViewAdapter = new BannerItemView.BannerItemViewAdapter();
                bannerItemViewAdapter.backgroundImageUrl = bannerImage.getBackgroundImageUrl();
                bannerItemViewAdapter.foregroundImageUrl = bannerImage.getForegroundImageUrl();
                bannerItemView.fillViewWithData(bannerItemViewAdapter);

                // The click handler is set on the page's root view inside the posted step, so a
                // page without an image never becomes clickable.
                view.setOnClickListener(clickedView -> {
                    bannerImageClickListener.onBannerImageClicked(bannerImage);
                });
            });
        }

    }
}
