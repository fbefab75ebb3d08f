/*
 * Declares a final class with no members, so it holds no state or behavior.
 */
package com.belrazo.binder.ui.meet.video.main;

public final class VideoMainConstants {
}
