package com.ralnotor.troposphere.ads;

/**
 * An ad size in dp; subclasses may pick their size from the parent width in onMeasure.
 */
public class AdViewSize {
    public int width;
    public int height;

    public AdViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Called with the parent width before the ad container measures itself.
     */
    public void onMeasure(int parentWidth) {
    }
}
