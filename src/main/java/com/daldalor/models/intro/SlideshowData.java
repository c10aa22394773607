/*
 * Holds the image resource, icon resource and title for one slideshow screen, set in the
 * constructor.
 */
package com.daldalor.models.intro;

public class SlideshowData {

    public int imageResource;
    public int iconImageResource;
    public String title;

    public SlideshowData(int image, int iconImage, String screenTitle) {
        imageResource = image;
        iconImageResource = iconImage;
        title = screenTitle;
    }

}
