/*
 * Renders a name and a time into one single-line text, each part with an optional color span, and
 * measures the width that text needs. Each setter stores its value and rebuilds the whole text
 * through render, so the setters can be called in any order.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One line with a sender's name followed by a time, each in its own color (0: the text color).
 * getRealWidth() is the width the line needs.
 */
public class NameAndTimeTextView extends AppCompatTextView {
    private CharSequence name = "";
    private CharSequence time = "";
    private int nameColor;
    private int timeColor;

    public NameAndTimeTextView(Context context) {
        this(context, null);
    }

    public NameAndTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }

    public void setNameAndTime(CharSequence name, CharSequence time) {
        // Null becomes empty so that render and getRealWidth can take lengths without checks.
        this.name = name == null ? "" : name;
        this.time = time == null ? "" : time;
        render();
    }

    public void setNameTextColor(int color) {
        this.nameColor = color;
        render();
    }

    public void setTimeTextColor(int color) {
        this.timeColor = color;
        render();
    }

    private void render() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(name);
        // A color of 0 adds no span and leaves the view's text color; for that reason a fully
        // transparent color can't be set.
        if (nameColor != 0 && name.length() > 0) {
            sb.setSpan(new ForegroundColorSpan(nameColor), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int start = sb.length();
        // The time follows the name with nothing between them, so any space must be part of one of
        // the two texts.
        sb.append(time);
        if (timeColor != 0 && time.length() > 0) {
            sb.setSpan(new ForegroundColorSpan(timeColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(sb);
    }

    /** The width the whole line needs, padding included. */
    public int getRealWidth() {
        CharSequence text = getText();
        // Measured with the view's paint on the current text and rounded up; for example, 120.2 px
        // of text with 8 px padding on each side gives 121 + 16 = 137.
        return (int) Math.ceil(getPaint().measureText(text, 0, text.length())) + getPaddingLeft() + getPaddingRight();
    }
}
