/*
 * Shows one slide of an intro slideshow: a full image, an icon and a title taken from a
 * SlideshowData. Call setSlideshowData before the view is created, because onCreateView reads the
 * field only once while inflating. Data set later is stored but not shown until the view is built
 * again. This class extends the support library Fragment, not BaseFragment.
 */
package com.daldalor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.models.intro.SlideshowData;

public class SlideshowFragment extends Fragment {

    private ImageView imageView;
    private ImageView iconImageView;
    private TextView titleTextView;

    /**
     * Stays null until setSlideshowData is called, and is read only in onCreateView.
     */
    private SlideshowData slideshowData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_slideshow, container, false);

        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        iconImageView = (ImageView) rootView.findViewById(R.id.iconImageView);
        titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);

        // With no data, the image and text views keep whatever the layout defines.
        if (slideshowData != null) {
            imageView.setImageResource(slideshowData.imageResource);
            iconImageView.setImageResource(slideshowData.iconImageResource);
            titleTextView.setText(slideshowData.title);
        }

        return rootView;
    }

    public void setSlideshowData(SlideshowData data) {
        slideshowData = data;
    }

}
