package actions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import app.res.ViewIds2;
import base.BaseFragment;

/**
 * The detail page of OverviewActivity (type 1). Its content is a scroll view under
 * ViewIds2.detail_scroll_view, the view the activity's app bar lifts on. The activity passes
 * "arg_is_from_overview" = true; nothing in the app says yet what the details list, so the page
 * holds an empty column for them.
 */
public class DetailFragment extends BaseFragment {

    public static final String ARG_IS_FROM_OVERVIEW = "arg_is_from_overview";

    private boolean fromOverview;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        fromOverview = args != null && args.getBoolean(ARG_IS_FROM_OVERVIEW, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        NestedScrollView scrollView = new NestedScrollView(inflater.getContext());
        scrollView.setId(ViewIds2.detail_scroll_view);
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    /** True when OverviewActivity hosts this page. */
    public boolean isFromOverview() {
        return fromOverview;
    }
}
