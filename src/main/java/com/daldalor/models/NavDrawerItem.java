/*
 * Describes one navigation drawer row. The constructor stores what is passed in and derives the
 * row's text colour, text size, background selector and left padding from its cell type.
 */
package com.daldalor.models;

import android.graphics.Color;

import com.daldalor.R;

public class NavDrawerItem {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "NavDrawerItem";

    public enum NavType {
        EMPTY_VIEW1,
        FAN_STREAM,
        SUPER_FAN,
        PROFILE,
        BEER_ME,
        EMPTY_VIEW2,
        EMPTY_VIEW3,
        SETTINGS,
        HELP;
    }

    public enum CellType {
        UPPER_LIST,
        LOWER_LIST;
    }


    /**
     * Hex strings in #RRGGBB form, turned into colour ints by Color.parseColor in the constructor.
     */
    String WHITE = "#FFFFFF";
    String GRAY = "#F0F0F0";
    String DARK_GRAY = "#9E9E9E";
    String BLUE = "#4F87B9";

    public NavType navType;
    public int imageResource;
    public String text;
    public CellType cellType;

    public int textColor;
    public int textSize;

    public int background;

    public int leftPadding;

    public NavDrawerItem(NavType navType, int imageResource, String text, CellType cellType) {
        this.navType = navType;
        this.imageResource = imageResource;
        this.text = text;
        this.cellType = cellType;

        // depending on which list it is, set the properties
        if (cellType == CellType.UPPER_LIST) {
            this.textColor = Color.parseColor(BLUE);
            this.textSize = 20;
            this.background = R.drawable.navigation_drawer_selector;
            this.leftPadding = 25;

        } else if (cellType == CellType.LOWER_LIST) {
            this.textColor = Color.parseColor(DARK_GRAY);
            this.textSize = 16;
            this.background = R.drawable.navigation_drawer_selector_gray;
            this.leftPadding = 30;
        }
    }

}
