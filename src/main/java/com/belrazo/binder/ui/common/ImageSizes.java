package com.belrazo.binder.ui.common;

/** Pixel sizes images are loaded at. */
public final class ImageSizes {

    /** Width and height an image is loaded at when the view gives no size. */
    public static final int[] defaultSize = {1024, 1024};

    private ImageSizes() {
    }
}
