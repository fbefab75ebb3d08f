/*
 * Holds its own copy of the reactions and groups them by text each time the chips are rebuilt,
 * giving one chip per group and a trailing "+" chip. The listeners are read when a chip is tapped,
 * not when it is built, so they can be set or replaced after layout. setReactions only schedules
 * the rebuild through a pre-draw listener, and the pending flag keeps repeated calls from
 * registering more than one.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model2.FeedInfo;
import core.AppContext;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The reactions under a message: one chip per reaction text with its count (bold when the current
 * user gave it) and a "+" chip. A tap on a chip gives or takes back the current user's reaction
 * (onReactionClick(text, add)), a long tap lists who gave it (onReactionLongClick(text, userIds)),
 * "+" asks for a new one (onNewReaction). The chips are laid out before the next draw.
 */
public class MsgReactionView extends LinearLayout {
    /**
     * A copy, so later changes to the caller's list do not show until setReactions is called
     * again.
     */
    private final List<FeedInfo.Reaction> reactions = new ArrayList<>();
    private Function1<String, Unit> onNewReaction;
    private Function2<String, Boolean, Unit> onReactionClick;
    private Function2<String, List<String>, Unit> onReactionLongClick;
    private boolean pending;

    public MsgReactionView(Context context) {
        this(context, null);
    }

    public MsgReactionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setReactions(List<FeedInfo.Reaction> list) {
        // A null list leaves only the "+" chip.
        reactions.clear();
        if (list != null) {
            reactions.addAll(list);
        }
        // While pending, later calls only swap the list; the one listener already registered
        // covers them.
        if (!pending) {
            setPending(true);
            getViewTreeObserver().addOnPreDrawListener(new ReactionPreDrawListener(this));
        }
        invalidate();
    }

    public void setOnNewReaction(Function1<String, Unit> listener) {
        this.onNewReaction = listener;
    }

    public void setOnReactionClick(Function2<String, Boolean, Unit> listener) {
        this.onReactionClick = listener;
    }

    public void setOnReactionLongClick(Function2<String, List<String>, Unit> listener) {
        this.onReactionLongClick = listener;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return pending;
    }

    /** Rebuilds the chips from the reactions. */
    public void layoutReactions() {
        // Every chip is rebuilt, which drops the old click handlers.
        removeAllViews();
        String me = AppContext.getCurrentUserId();
        // Insertion order is kept: reactions x by a, y by b, x by c give chips "x 2", "y 1", then
        // "+".
        Map<String, List<String>> byText = new LinkedHashMap<>();
        for (FeedInfo.Reaction r : reactions) {
            // Reactions with a null or empty text get no chip.
            if (TextUtils.isEmpty(r.text)) {
                continue;
            }
            List<String> users = byText.get(r.text);
            if (users == null) {
                users = new ArrayList<>();
                byText.put(r.text, users);
            }
            users.add(r.actorUserId);
        }
        for (Map.Entry<String, List<String>> e : byText.entrySet()) {
            final String text = e.getKey();
            final List<String> users = e.getValue();
            // With no current user id no chip is bold, and every tap asks to add.
            final boolean mine = me != null && users.contains(me);
            TextView chip = chip(text + " " + users.size());
            chip.setTypeface(null, mine ? Typeface.BOLD : Typeface.NORMAL);
            chip.setOnClickListener(v -> {
                if (onReactionClick != null) {
                    // A tap on the user's own reaction passes false (take back), otherwise true
                    // (give).
                    onReactionClick.invoke(text, !mine);
                }
            });
            chip.setOnLongClickListener(v -> {
                if (onReactionLongClick != null) {
                    // The listener gets a copy, so it cannot change the list this chip was built
                    // from.
                    onReactionLongClick.invoke(text, new ArrayList<>(users));
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            });
            addView(chip);
        }
        TextView add = chip("+");
        add.setOnClickListener(v -> {
            if (onNewReaction != null) {
                // The new-reaction callback always gets an empty string.
                onNewReaction.invoke("");
            }
        });
        addView(add);
    }

    private TextView chip(String text) {
        TextView chip = new TextView(getContext());
        chip.setText(text);
        // 6dp on the sides and half that above and below: a density of 2.0 gives 12px and 6px.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        chip.setPadding(pad, pad / 2, pad, pad / 2);
        return chip;
    }
}
