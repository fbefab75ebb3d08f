package base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A fragment whose subclass builds its page in initViews: it sets its layout with
 * setContentLayout, then looks its views up with findViewById.
 */
public class BaseListFragment extends BaseFragment {

    private FrameLayout contentContainer;
    private LayoutInflater inflater;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        contentContainer = new FrameLayout(inflater.getContext());
        rootView = contentContainer;
        initViews(savedInstanceState);
        return contentContainer;
    }

    /** Builds the page; called while the view is created. */
    protected void initViews(Bundle savedInstanceState) {
    }

    /** Replaces the page's content with the given layout. */
    protected void setContentLayout(int layoutId) {
        contentContainer.removeAllViews();
        inflater.inflate(layoutId, contentContainer, true);
    }

    protected View findViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    protected Context getBaseContext() {
        return getContext();
    }
}
