package com.melvarex.reader.reflow;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.melvarex.petrolette.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager of an article's images (paths relative to the reflow folder), opened
 * from the gallery link of the article HTML. A tap on an image closes it.
 */
public class ReflowGalleryFragment extends DialogFragment {
    private static final String IMAGES = "images";

    public static ReflowGalleryFragment newInstance(List<String> associatedImages) {
        final ReflowGalleryFragment reflowGalleryFragment = new ReflowGalleryFragment();
        final Bundle argsBundle = new Bundle();
        argsBundle.putStringArrayList(IMAGES, new ArrayList<>(associatedImages));
        reflowGalleryFragment.setArguments(argsBundle);
        return reflowGalleryFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final List<String> images = requireArguments().getStringArrayList(IMAGES);
        final String reflowPath = ((ReflowActivity) requireActivity()).getReflowPath();

        final ViewPager2 viewPager = new ViewPager2(requireContext());
        viewPager.setBackgroundColor(Color.BLACK);
        viewPager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                final ImageView imageView = new ImageView(parent.getContext());
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setOnClickListener(v -> dismissAllowingStateLoss());
                return new RecyclerView.ViewHolder(imageView) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Glide.with(holder.itemView).load(new File(reflowPath, images.get(position))).into((ImageView) holder.itemView);
            }

            @Override
            public int getItemCount() {
                return images.size();
            }
        });

        return viewPager;
    }
}
