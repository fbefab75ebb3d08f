package com.belrazo.binder.ui.common;

/** Colours given in turn to the service-request types (routing channels) on their badges. */
public final class ColorPalette {
    private ColorPalette() {
    }

    public static final String[] TYPE_COLORS = {
            "#1E88E5", "#43A047", "#FB8C00", "#8E24AA", "#E53935", "#00ACC1", "#6D4C41", "#3949AB"
    };
}
