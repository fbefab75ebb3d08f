/*
 * Displays one ShortcutItem as a passive view for GeneralFeedDetailPresenter. The item is stored
 * in the fragment arguments under "data", and onCreate starts the presenter with it before any
 * view exists. onViewCreated looks up the views and only then attaches the fragment as the
 * presenter's view. The show methods implement GeneralFeedDetailView, and each one hides its view
 * when its value is empty. The presenter is detached in onDestroyView but released only in
 * onDestroy, so it outlives view recreation while the fragment sits on the back stack.
 */
package com.belrazo.mepsdk.subscription;

import base.BaseFragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.actionitems.ShortcutItem;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.DateFormatter;

import com.belrazo.binder.ui.webnote.MXWebView;

import java.util.List;

import core.AppContext;

public class GeneralFeedDetailFragment extends BaseFragment implements GeneralFeedDetailView {
    private TextView titleView;
    private TextView subtitleView;
    private TextView sizeView;
    private TextView ownerView;
    private TextView dateView;
    private MXWebView detailWebView;
    private ImageView iconView;
    private GeneralFeedDetailPresenter presenter;

    /**
     * Keeping the item in the arguments, rather than in a field, lets it survive the system
     * recreating the fragment.
     */
    static Fragment newInstance(ShortcutItem data) {
        final var bundle = new Bundle();
        bundle.putParcelable("data", data);
        final var f = new GeneralFeedDetailFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Returns null both when there are no arguments and when they hold no "data" entry.
     */
    private ShortcutItem getFeed() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("data");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is inherited state that is assigned here as well as returned.
        return rootView = inflater.inflate(LayoutRes.fragmentGeneralFeedDetail, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new GeneralFeedDetailPresenter();
        final var shortcut = getFeed();
        presenter.start(shortcut);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iconView = view.findViewById(ViewIds2.detailIconView);
        sizeView = view.findViewById(ViewIds2.sizeOrGroupView);
        titleView = view.findViewById(ViewIds2.titleView);
        subtitleView = view.findViewById(ViewIds2.subtitleView);
        detailWebView = view.findViewById(ViewIds2.detailWebView);
        ownerView = view.findViewById(ViewIds2.ownerView);
        dateView = view.findViewById(ViewIds2.dateView);
        // Attaching comes last because the show methods dereference the view fields assigned just
        // above.
        presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // onDestroyView runs before onDestroy clears the presenter, so it is still non-null here.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void showSize(long size) {
        // A size of 0 hides the view, but the formatted text is still set. Any other value is
        // shown in platform file-size units.
        sizeView.setVisibility((size != 0) ? View.VISIBLE : View.GONE);
        sizeView.setText(Formatter.formatFileSize(AppContext.getContext(), size));
    }

    @Override
    public void showTitle(String title) {
        // A null or empty title hides the view and returns early, leaving whatever text was set
        // before.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        if (TextUtils.isEmpty(title)) {
            return;
        }
        titleView.setText(title);
    }

    @Override
    public void showDate(String date) {
        // Unlike the title, the text is set even when empty, so the hidden view is also cleared.
        dateView.setVisibility(TextUtils.isEmpty(date) ? View.GONE : View.VISIBLE);
        dateView.setText(date);
    }

    @Override
    public void showSubtitle(String subtitle) {
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        if (TextUtils.isEmpty(subtitle)) {
            return;
        }
        // The subtitle is inserted into a string resource format rather than shown raw.
        subtitleView.setText(getString(StringRes.subtitleFormat, subtitle));
    }

    @Override
    public void showDetail(List<ShortcutItem.KeyValue> metadata, String html) {
        // The detail page is built as a paragraph of metadata lines followed by the raw html. For
        // example, one pair ("Size", 3) yields "<p><span>Size: <b>3</b></span></br></p>".
        final var sb = new StringBuffer(100);
        if ((metadata != null) && !metadata.isEmpty()) {
            sb.append("<p>");
            for (ShortcutItem.KeyValue kv : metadata) {
                sb.append("<span>");
                // Keys and values are HTML-escaped, but the html argument appended below is
                // inserted as is.
                sb.append(escapeHtml(kv.getKey())).append(": <b>").append(escapeHtml(kv.getValue())).append("</b>");
                sb.append("</span></br>");
            }
            sb.append("</p>");
        }
        if (!TextUtils.isEmpty(html)) {
            sb.append(html);
        }
        // When there is no metadata and no html, the web view is hidden and nothing is loaded.
        detailWebView.setVisibility(TextUtils.isEmpty(sb) ? View.GONE : View.VISIBLE);
        if (TextUtils.isEmpty(sb)) {
            return;
        }
        // The content is loaded as a UTF-8 HTML string with no base URL and no history URL.
        detailWebView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
    }

    private static String escapeHtml(Object text) {
        // String.valueOf turns a null key or value into the text "null" instead of throwing.
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    @Override
    public void showOwner(String user) {
        ownerView.setVisibility(TextUtils.isEmpty(user) ? View.GONE : View.VISIBLE);
        // Like the date, the text is set even when the view is hidden.
        ownerView.setText(user);
    }

    @Override
    public void showIcon(String url) {
        // The Glide request uses the application context, so it is not bound to this fragment's
        // lifecycle; the placeholder shows while loading and replaces the image on failure.
        com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> request = com.bumptech.glide.Glide.with(AppContext.getContext())
                .load(url);
        request.placeholder(DrawableIds.feedIconPlaceholder)
                .error(DrawableIds.feedIconPlaceholder).into(iconView);
    }
}
