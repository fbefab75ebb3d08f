/*
 * Draws a clipped round or rounded-square picture in onDraw and picks its content by precedence:
 * tiles if there are any, else the ImageView drawable (set directly or by Glide), else initials on
 * a coloured fill. Each show method clears the other kinds' state and cancels any Glide load on
 * the view, so only one kind is live at a time. Border and presence dot are drawn after the clip
 * is undone, over whichever content won. Grid tiles load their own images through Glide targets
 * that fill Tile.drawable and redraw.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

/**
 * The round picture of a person, chat or team. It shows, in this order of preference, an image
 * (loaded from a path, URL, Uri or resource), or initials on a coloured disc, or a grid of up to
 * four such tiles for a group. A small dot in the corner can show presence.
 */
public class MXCoverView extends AppCompatImageView {

    /** One cell of a grid: an image source, or initials with their colour. */
    public static class Tile {
        final Object source;
        final String initials;
        final int color;
        /**
         * Set from source when that is a Drawable, or later by the Glide callback; while null the
         * tile draws its initials.
         */
        Drawable drawable;

        public Tile(Object source, String initials, int color) {
            this.source = source;
            this.initials = initials;
            this.color = color;
        }
    }

    /**
     * Eight colours for initials discs; colorFor picks among them.
     */
    private static final int[] PALETTE = {
            0xFF5C6BC0, 0xFF26A69A, 0xFFEF6C00, 0xFF8E24AA, 0xFF3949AB, 0xFF00897B, 0xFFD81B60, 0xFF6D4C41
    };

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    private String initials;
    private int initialsColor = PALETTE[0];
    private final List<Tile> tiles = new ArrayList<>();
    private boolean presenceVisible;
    private int presenceColor = 0xFF43A047;
    private boolean square;

    public MXCoverView(Context context) {
        this(context, null);
    }

    public MXCoverView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXCoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_CROP);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        borderPaint.setStyle(Paint.Style.STROKE);
        // Zero width means no border: onDraw draws one only when the width is positive.
        borderPaint.setStrokeWidth(0);
    }

    /** A stable colour for a name, so the same person keeps the same disc. */
    public static int colorFor(String key) {
        if (TextUtils.isEmpty(key)) {
            return PALETTE[0];
        }
        // Masking the sign bit keeps the index non-negative for negative hash codes; e.g. "AB"
        // hashes to 2081 and 2081 % 8 = 1. Null or empty keys get the first entry.
        return PALETTE[(key.hashCode() & 0x7fffffff) % PALETTE.length];
    }

    /** Rounded-square instead of round (chats and teams). */
    public void setSquare(boolean square) {
        this.square = square;
        invalidate();
    }

    public void showInitials(String initials) {
        showInitials(initials, colorFor(initials));
    }

    public void showInitials(String initials, int color) {
        // Cancels a pending load so a late image cannot replace the initials.
        Glide.with(this).clear(this);
        tiles.clear();
        // Null initials become "" so onDraw still fills the disc, only without text.
        this.initials = initials != null ? initials : "";
        this.initialsColor = color;
        setImageDrawable(null);
        invalidate();
    }

    /**
     * Shows the image at {@code source} (path, URL, Uri, File or drawable resource id); the
     * initials stand while it loads, and stay when there is none or it fails.
     */
    public void showImage(@Nullable Object source, String initials) {
        // Resetting to initials first also cancels an earlier load and drops tiles, then the image
        // is tried.
        showInitials(initials);
        if (source == null || (source instanceof String && TextUtils.isEmpty((String) source))) {
            return;
        }
        if (source instanceof Drawable) {
            setImageDrawable((Drawable) source);
            return;
        }
        // Until Glide sets the loaded image, getDrawable stays null and onDraw shows the initials.
        Glide.with(this).load(source).into(this);
    }

    public void showDrawable(Drawable drawable) {
        Glide.with(this).clear(this);
        tiles.clear();
        // With initials null, a null drawable here leaves the view blank apart from border and
        // dot.
        initials = null;
        setImageDrawable(drawable);
    }

    /** A grid of up to four tiles (a group's members). */
    public void showTiles(List<Tile> list) {
        Glide.with(this).clear(this);
        setImageDrawable(null);
        initials = null;
        tiles.clear();
        // Only the first four tiles are kept; the rest are ignored.
        for (int i = 0; i < list.size() && i < 4; i++) {
            final Tile tile = list.get(i);
            tiles.add(tile);
            if (tile.source != null && !(tile.source instanceof String && TextUtils.isEmpty((String) tile.source))) {
                if (tile.source instanceof Drawable) {
                    tile.drawable = (Drawable) tile.source;
                } else {
                    Glide.with(this).load(tile.source).into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            tile.drawable = resource;
                            invalidate();
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            tile.drawable = null;
                            invalidate();
                        }
                    });
                }
            }
        }
        invalidate();
    }

    public void setPresenceVisible(boolean visible) {
        presenceVisible = visible;
        invalidate();
    }

    public void setPresenceColor(int color) {
        presenceColor = color;
        invalidate();
    }

    public void setBorder(int widthPx, int color) {
        borderPaint.setStrokeWidth(widthPx);
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int widthPx) {
        borderPaint.setStrokeWidth(widthPx);
        invalidate();
    }

    public void setInitialsTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        bounds.set(0, 0, w, h);
        clip.reset();
        // Square mode rounds corners by a fifth of the shorter side, round mode by half of it: 8px
        // or 20px for a 40px view.
        float radius = square ? Math.min(w, h) * 0.2f : Math.min(w, h) / 2f;
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clip);
        if (!tiles.isEmpty()) {
            drawTiles(canvas, w, h);
        } else if (getDrawable() != null) {
            super.onDraw(canvas);
        } else if (initials != null) {
            drawInitials(canvas, initials, initialsColor, 0, 0, w, h);
        }
        // Restoring before border and dot keeps them out of the clip.
        canvas.restoreToCount(save);
        if (borderPaint.getStrokeWidth() > 0) {
            // Insetting by half the stroke keeps the stroke inside the view, e.g. width 4 insets
            // by 2; bounds is set again on each draw, so the inset does not build up.
            float inset = borderPaint.getStrokeWidth() / 2f;
            bounds.inset(inset, inset);
            canvas.drawRoundRect(bounds, radius, radius, borderPaint);
        }
        if (presenceVisible) {
            // Radius is 14% of the shorter side, centred r in from the bottom-right corner: a 40px
            // view gets a 5.6px white disc under a 3.92px coloured one.
            float r = Math.min(w, h) * 0.14f;
            dotPaint.setColor(Color.WHITE);
            canvas.drawCircle(w - r, h - r, r, dotPaint);
            dotPaint.setColor(presenceColor);
            canvas.drawCircle(w - r, h - r, r * 0.7f, dotPaint);
        }
    }

    private void drawTiles(Canvas canvas, int w, int h) {
        int n = tiles.size();
        for (int i = 0; i < n; i++) {
            int left;
            int top;
            int right;
            int bottom;
            // One tile fills the view, two split it left and right, three put the first in the
            // left half and the others in the right quarters, four fill the quarters in reading
            // order.
            if (n == 1) {
                left = 0; top = 0; right = w; bottom = h;
            } else if (n == 2) {
                left = i * w / 2; top = 0; right = (i + 1) * w / 2; bottom = h;
            } else if (n == 3 && i == 0) {
                left = 0; top = 0; right = w / 2; bottom = h;
            } else {
                // For three tiles, i 1 and 2 map to cells 1 and 3, the top-right and bottom-right
                // quarters; with w=h=100, i=2 gives 50,50 to 100,100.
                int cell = n == 3 ? 2 * i - 1 : i;
                left = (cell % 2) * w / 2; top = (cell / 2) * h / 2; right = left + w / 2; bottom = top + h / 2;
            }
            Tile tile = tiles.get(i);
            if (tile.drawable != null) {
                tile.drawable.setBounds(new Rect(left, top, right, bottom));
                tile.drawable.draw(canvas);
            } else {
                drawInitials(canvas, tile.initials, tile.color, left, top, right, bottom);
            }
        }
    }

    private void drawInitials(Canvas canvas, String text, int color, int left, int top, int right, int bottom) {
        bgPaint.setColor(color);
        // The cell is filled first, so empty text still leaves a coloured tile.
        canvas.drawRect(left, top, right, bottom, bgPaint);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        float size = Math.min(right - left, bottom - top);
        // Text is 40% of the cell's shorter side, 30% above two characters; a 40px cell gives 16px
        // or 12px.
        textPaint.setTextSize(size * (text.length() > 2 ? 0.3f : 0.4f));
        float cx = (left + right) / 2f;
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the glyphs vertically.
        float cy = (top + bottom) / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, cx, cy, textPaint);
    }
}
