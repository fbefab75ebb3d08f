/*
 * Turns BBCode-marked strings into styled, clickable spans and sends taps to one listener. setText
 * renders plain strings through render, which walks the tags with a stack of open ones and styles
 * each matched pair through applyTag, then marks bare web addresses and @mentions. linkClickable,
 * highLightMentionMe and highlightType are read only while rendering, so they must be set before
 * setText; the listener is read at tap time. Every span's onClick sets spanClicked, so the view's
 * own click listener skips the tap that follows it.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.link.LinkInfo;
import app.res.ViewIds2;
import app.richtext.ClickCallbacks;

/**
 * Text view for message bodies written in BBCode: [b], [i], [u], [url] / [url=ADDRESS], and
 * [button type=T payload=P url=U]LABEL[/button] for bot buttons. Plain web addresses become links.
 * A tapped button reports itself to onButtonClick with its attributes as view tags
 * (tag_type, tag_value = label, tag_payload, tag_url). Unknown tags stay as text.
 */
public class FlexibleRichTextView extends AppCompatTextView {

    /**
     * Clicks on the rich text. One click has several names; each default passes on to the next
     * (onViewClick, onTextClick, onContentClick; onViewLongClick, onLongClick; onImageClick,
     * onImageViewClick), so a listener overrides the one it uses.
     */
    public interface OnViewClickListener {
        default void onViewClick(View view) {
            ClickCallbacks.onViewClick(this, view);
        }

        default void onTextClick(View view) {
            ClickCallbacks.onTextClick(this, view);
        }

        default void onContentClick(View view) {
            ClickCallbacks.onContentClick(this, view);
        }

        /**
         * onLongClick returns false by default, so a long press is not consumed unless a listener
         * overrides one of the two.
         */
        default boolean onViewLongClick(View view) {
            return onLongClick(view);
        }

        default boolean onLongClick(View view) {
            return false;
        }

        default void onImageClick(ImageView imageView) {
            ClickCallbacks.defaultImageClick(this, imageView);
        }

        default void onImageViewClick(View imageView) {
        }

        default void onLinkClick(LinkInfo info) {
            ClickCallbacks.defaultLinkClick(this, info);
        }

        default void onMentionClick(View view) {
        }

        default void onButtonClick(View buttonView) {
        }

        default void onMoreClick(View view) {
        }

        default void onSecondaryClick(View view) {
        }

        default void onViewSelected(View view) {
        }
    }

    public interface ViewClickListener extends OnViewClickListener {
    }

    /**
     * Groups: 1 is "/" on a closing tag, 2 the name, 3 a value after "=" up to a space or "]", 4
     * any trailing key=value attributes. Quoted values may hold spaces, as in [button
     * type=postback payload="a b"].
     */
    private static final Pattern TAG = Pattern.compile("\\[(/?)([a-zA-Z]+)(?:=([^\\]\\s]*))?((?:\\s+[a-zA-Z_]+=(?:\"[^\"]*\"|[^\\]\\s]*))*)\\s*\\]");
    /**
     * A quoted value is returned without its quotes in group 2; an unquoted one is in group 3.
     */
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z_]+)=(?:\"([^\"]*)\"|([^\\]\\s]*))");
    private static final Pattern MENTION = Pattern.compile("@\\w+");

    private OnViewClickListener listener;
    private boolean imgClickable;
    private boolean linkClickable = true;
    private boolean highLightMentionMe = true;
    /**
     * Set by a span's onClick and cleared by the view's click listener, which then skips reporting
     * that tap.
     */
    private boolean spanClicked;
    private app.util2.MentionStyle highlightType = app.util2.MentionStyle.BOLD;
    private boolean rootViewClickEnabled = true;

    public FlexibleRichTextView(Context context) {
        this(context, null);
    }

    public FlexibleRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A tap on a link, mention or button sets spanClicked first, so here that one tap is
        // swallowed and the flag reset.
        super.setOnClickListener(v -> {
            if (spanClicked) {
                spanClicked = false;
                return;
            }
            if (listener != null && rootViewClickEnabled) {
                listener.onViewClick(v);
            }
        });
        // The long press is consumed only when the listener returns true.
        super.setOnLongClickListener(v -> listener != null && listener.onViewLongClick(v));
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    public void setContentWidth(int width) {
        setMaxWidth(width);
    }

    public void setImgClickable(boolean clickable) {
        this.imgClickable = clickable;
    }

    public void setLinkClickable(boolean clickable) {
        this.linkClickable = clickable;
    }

    /** How mentions are marked: bold (default) or the branding colour behind them. */
    public void setHighlightType(app.util2.MentionStyle type) {
        this.highlightType = type != null ? type : app.util2.MentionStyle.BOLD;
    }

    /** false: a tap on the text outside links and mentions is not reported to the click listener. */
    public void setRootViewClickEnabled(boolean enabled) {
        this.rootViewClickEnabled = enabled;
    }

    public void setNeedHighLightMentionMe(boolean highLight) {
        this.highLightMentionMe = highLight;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null, empty and already-spanned text pass through unchanged, so text that has been
        // rendered is not parsed again.
        if (text == null || text instanceof Spanned || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        SpannableStringBuilder sb = render(text.toString());
        // The link movement method is set only when some span is clickable; a later setText here
        // never removes it.
        boolean clickable = sb.getSpans(0, sb.length(), ClickableSpan.class).length > 0;
        if (clickable) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        super.setText(sb, BufferType.SPANNABLE);
    }

    private SpannableStringBuilder render(String src) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Each entry holds the tag name, its attributes and the offset in out where its content
        // starts.
        Deque<Object[]> open = new ArrayDeque<>();
        Matcher m = TAG.matcher(src);
        int pos = 0;
        while (m.find()) {
            out.append(src, pos, m.start());
            pos = m.end();
            // Names are lowercased, so [B] and [b] are the same tag; an empty group 1 means an
            // opening tag.
            String name = m.group(2).toLowerCase();
            boolean closing = !m.group(1).isEmpty();
            if (!isKnown(name)) {
                out.append(m.group());
                continue;
            }
            if (!closing) {
                Map<String, String> attrs = new HashMap<>();
                if (m.group(3) != null) {
                    // The "=value" form is stored under the tag's own name, so [url=X] gives url=X
                    // and [color=#f00] gives color=#f00.
                    attrs.put(name, m.group(3));
                }
                Matcher a = ATTR.matcher(m.group(4) == null ? "" : m.group(4));
                while (a.find()) {
                    attrs.put(a.group(1), a.group(2) != null ? a.group(2) : a.group(3));
                }
                open.push(new Object[]{name, attrs, out.length()});
            } else if (!open.isEmpty() && name.equals(open.peek()[0])) {
                Object[] o = open.pop();
                @SuppressWarnings("unchecked") Map<String, String> attrs = (Map<String, String>) o[1];
                applyTag(out, name, attrs, (Integer) o[2], out.length());
            } else {
                out.append(m.group());
            }
        }
        // Opening tags that never closed are dropped from the output and leave their content
        // unstyled.
        out.append(src, pos, src.length());
        if (linkClickable) {
            Matcher w = Patterns.WEB_URL.matcher(out);
            while (w.find()) {
                if (out.getSpans(w.start(), w.end(), ClickableSpan.class).length == 0) {
                    String url = w.group();
                    out.setSpan(linkSpan(url.contains("://") ? url : "http://" + url, url), w.start(), w.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        if (highLightMentionMe) {
            Matcher mm = MENTION.matcher(out);
            while (mm.find()) {
                if (highlightType == app.util2.MentionStyle.BRANDING_BACKGROUND) {
                    // Uses the link colour's RGB with alpha 0x33, a faint tint behind the mention.
                    out.setSpan(new android.text.style.BackgroundColorSpan((getLinkTextColors().getDefaultColor() & 0x00FFFFFF) | 0x33000000),
                            mm.start(), mm.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    out.setSpan(new StyleSpan(Typeface.BOLD), mm.start(), mm.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Mentions are clickable whenever highlighting is on, and are drawn in the link
                // colour in either style.
                out.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        spanClicked = true;
                        if (listener != null) {
                            listener.onMentionClick(widget);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(getLinkTextColors().getDefaultColor());
                    }
                }, mm.start(), mm.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return out;
    }

    private static boolean isKnown(String name) {
        return "b".equals(name) || "i".equals(name) || "u".equals(name) || "url".equals(name) || "button".equals(name) || "color".equals(name);
    }

    private void applyTag(SpannableStringBuilder out, String name, Map<String, String> attrs, int start, int end) {
        // Empty content, as in "[b][/b]", gets no span.
        if (start >= end) {
            return;
        }
        String inner = out.subSequence(start, end).toString();
        switch (name) {
            case "b":
                out.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "i":
                out.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "u":
                out.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "color":
                try {
                    // A bare [color] tag has no value, so parseColor receives null and throws as
                    // well; the catch covers that case too.
                    out.setSpan(new ForegroundColorSpan(android.graphics.Color.parseColor(attrs.get("color"))), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (RuntimeException e) {
                    // not a colour: plain text
                }
                break;
            case "url":
                if (linkClickable) {
                    // With [url=X]label, X is the target and the label is what shows; with
                    // [url]X[/url] the inner text is both. No scheme is added here, unlike for
                    // bare addresses.
                    String url = attrs.containsKey("url") ? attrs.get("url") : inner;
                    out.setSpan(linkSpan(url, inner), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case "button":
                out.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        spanClicked = true;
                        // The attributes are set as tags on the whole text view before
                        // onButtonClick, which reads them from it; they stay there until the next
                        // button tap overwrites them.
                        widget.setTag(ViewIds2.tag_type, attrs.get("type"));
                        widget.setTag(ViewIds2.tag_value, inner);
                        widget.setTag(ViewIds2.tag_payload, attrs.get("payload"));
                        widget.setTag(ViewIds2.tag_url, attrs.get("url"));
                        if (listener != null) {
                            listener.onButtonClick(widget);
                        }
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            default:
                break;
        }
    }

    private ClickableSpan linkSpan(String url, String text) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                spanClicked = true;
                // An empty URL still sets spanClicked, so the tap reaches neither the link handler
                // nor onViewClick.
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                LinkInfo info = new LinkInfo(url, text, widget);
                if (listener != null) {
                    listener.onLinkClick(info);
                } else {
                    // Without a listener the default link handler is called with a null listener.
                    ClickCallbacks.defaultLinkClick(null, info);
                }
            }
        };
    }
}
