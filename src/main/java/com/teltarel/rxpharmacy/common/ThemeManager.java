package com.teltarel.rxpharmacy.common;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

/**
 * Holds the pharmacy's colours for the running app. The loaders set the primary and title colours
 * from the stored pharmacy; every other colour is worked out from those two. Each getter returns
 * null while no primary colour is known, so screens keep their layout colours.
 */
public class ThemeManager {

    private static ThemeManager instance;

    /**
     * volatile because the loaders set the colours on their background threads.
     */
    private volatile Integer primaryColor;
    private volatile Integer titleColor;

    private ThemeManager() {
    }

    /**
     * Synchronized so threads racing on the first call cannot each create an instance.
     */
    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public void setPrimaryColor(Integer primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setTitleColor(Integer titleColor) {
        this.titleColor = titleColor;
    }

    public Integer getPrimaryColor() {
        return primaryColor;
    }

    /**
     * A lighter shade of the primary colour, for secondary actions.
     */
    public Integer getSecondaryColor() {
        // The field is read once into a local, so a concurrent setPrimaryColor(null) between the
        // null check and the blend cannot pass null into blendARGB.
        Integer primary = primaryColor;
        // Moves each channel 30% of the way to white: a channel of 0 becomes 76, and 255 stays
        // 255.
        return primary == null ? null : ColorUtils.blendARGB(primary, Color.WHITE, 0.3f);
    }

    /**
     * A darker shade of the primary colour, used for pressed states and highlights.
     */
    public Integer getAccentColor() {
        Integer primary = primaryColor;
        // Moves each channel 20% of the way to black: a channel of 200 becomes 160.
        return primary == null ? null : ColorUtils.blendARGB(primary, Color.BLACK, 0.2f);
    }

    public Integer getButtonColor() {
        return primaryColor;
    }

    public Integer getTintColor() {
        return primaryColor;
    }

    /**
     * The status bar sits above the primary-coloured toolbar, so it takes a darker shade.
     */
    public Integer getStatusBarColor() {
        Integer primary = primaryColor;
        // The same shade as getAccentColor.
        return primary == null ? null : ColorUtils.blendARGB(primary, Color.BLACK, 0.2f);
    }

    /**
     * True when text drawn on the primary colour should be light, that is when the primary colour
     * is dark. Without a primary colour the default white text is light.
     */
    public boolean useLightText() {
        Integer primary = primaryColor;
        // Relative luminance runs from 0 to 1; pure red is about 0.21, so it gets white text.
        return primary == null || ColorUtils.calculateLuminance(primary) < 0.5;
    }

    /**
     * The colour of text and icons on the primary colour: the pharmacy's title colour, or white or
     * black by the primary colour's brightness when the pharmacy has none.
     */
    public Integer getForegroundColor() {
        // The title colour is ignored while there is no primary colour.
        if (primaryColor == null) {
            return null;
        }
        Integer title = titleColor;
        if (title != null) {
            return title;
        }
        return useLightText() ? Color.WHITE : Color.BLACK;
    }

    public Integer getTabBackgroundColor() {
        return primaryColor;
    }

    /**
     * The selected-tab indicator is drawn on the tab background, so it takes the foreground colour.
     */
    public Integer getTabIndicatorColor() {
        return getForegroundColor();
    }
}
