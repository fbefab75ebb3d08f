/*
 * Row showing a participant name with a host icon, inflated under the app theme. MXVideoActiveView
 * drives it, calling setName for each new active roster and updateNameColor whenever the video
 * size changes.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import app.res.LayoutRes;
import app.res.ViewIds2;
import theme.ThemeManager;

import com.belrazo.util.Log;

public class MXRosterNameView extends LinearLayout {
    private ImageView iconView;
    private TextView nameView;

    public MXRosterNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Inflating through a theme-wrapped context makes the layout resolve attributes from the
        // theme ThemeManager picks, rather than from the parent's context.
        int contextThemeWrapper = ThemeManager.getInstance().getThemeId(this.getContext());
        Context context = new ContextThemeWrapper(this.getContext(), contextThemeWrapper);
        LayoutInflater.from(context).inflate(LayoutRes.mx_roster_name_view, this);
        iconView = super.findViewById(ViewIds2.roster_host_icon);
        nameView = super.findViewById(ViewIds2.roster_name_text);
    }

    /**
     * When the participant is not the host, the icon is removed from layout (GONE) instead of only
     * being hidden, so the name shifts into its space.
     */
    public void setName(String name, boolean isHost) {
        nameView.setText(name);
        if (isHost) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    // videoSize: 2 = large, 1 = medium, anything else = small
    public void updateNameColor(int videoSize) {
        Log.d("MXRosterNameView", "updateNameColorForVideoSize: videoSize={}", videoSize);
        switch (videoSize) {
            case 2:
                nameView.setTextColor(Color.GREEN);
                break;
            case 1:
                nameView.setTextColor(Color.WHITE);
                break;
            default:
                nameView.setTextColor(Color.RED);
        }
    }
}
