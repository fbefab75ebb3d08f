/*
 * Frame around a video surface whose background depends on the selected state. When selected, a
 * black layer inset by 2 dp over the theme's selected color leaves a colored border; otherwise the
 * background is plain gray. The inner surface container is laid out inside the frame and receives
 * the listener passed to setOnSurfaceContainerViewListener.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.color.ThemeColors;
import app.res.ColorRes;
import app.res.LayoutRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.util.FragmentNavigator;

public class MXVideoFrameView extends ConstraintLayout {

    private MXVideoSurfaceContainerView surfaceContainer;


    public MXVideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private Drawable createBackground() {
        int selectedColor = ThemeColors.getViewColor(this, ColorRes.video_frame_selected);
        GradientDrawable selected = new GradientDrawable();
        selected.setShape(GradientDrawable.RECTANGLE);
        selected.setColor(selectedColor);

        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setColor(Color.BLACK);
        // Layer 0 is the selected color and layer 1 is the black fill. Only layer 1 is inset, so
        // the outer 2 dp of the selected color stays visible as the border.
        LayerDrawable ld = new LayerDrawable(new Drawable[]{
                selected, border});

        int inset = FragmentNavigator.dpToPx(getContext(), 2.0F);
        ld.setLayerInset(1, inset, inset, inset, inset);

         /*for unselected*/
        ColorDrawable cd = new ColorDrawable(Color.GRAY);

        StateListDrawable listDrawable = new StateListDrawable();
        // The selected entry is added first because a StateListDrawable uses the first matching
        // entry. The empty state set matches any state, so it must come last.
        listDrawable.addState(new int[]{android.R.attr.state_selected}, ld);
        listDrawable.addState(new int[]{}, cd);
        return listDrawable;

    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(LayoutRes.mx_video_frame_view, this);

        setBackground(createBackground());
        // The container is looked up here, before onLayout or setOnSurfaceContainerViewListener
        // use it.
        surfaceContainer = super.findViewById(ViewIds2.surface_container);
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return surfaceContainer;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Insets the container by 2 pixels on each side in the frame's own coordinates. For a
        // frame laid out from 0,0 to 200,100, the container spans 2,2 to 198,98.
        surfaceContainer.layout(2, 2, r - l - 2, b - t - 2);
    }


    public void setOnSurfaceContainerViewListener(MXVideoSurfaceContainerView.OnSurfaceContainerViewListener listerner) {
        surfaceContainer.setOnSurfaceContainerViewListener(listerner);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    public void setSurfaceFrameColor(int color) {
        // Intentionally empty.
    }
}
