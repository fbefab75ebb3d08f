/*
 * Builds, in code, an address field above a scrolling list of the shared browser's open tabs.
 * Opening a tab from the field and closing one by tapping its row both go through the meeting's
 * CoBrowseProvider, fetched again from MeetManager on each use, and each is followed by showTabs
 * rebuilding the list. The fields are set in onCreateView, so onViewCreated and the listeners
 * depend on it having run first. Outside a meeting the provider is null: the list stays empty and
 * typing an address does nothing.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import base.BaseFragment;

import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.meetsdk.CoBrowseProvider;
import com.belrazo.mxcb.BrowserTab;

/**
 * The co-browse tabs screen (CoBrowseFragment's tabs button, and its waiting notice with
 * "open_url"): the shared browser's open tabs, a tap closes one, and an address field that opens
 * a new tab (focused when "open_url" is set).
 */
public class CoBrowseTabsFragment extends BaseFragment {
    private LinearLayout tabList;
    private EditText urlInput;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int pad = FragmentNavigator.dpToPx(inflater.getContext(), 16);
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        urlInput = new EditText(inflater.getContext());
        urlInput.setSingleLine(true);
        urlInput.setHint("https://");
        urlInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Fires for any editor action, including the Enter key, and returns true so the keyboard
        // does not handle it further.
        urlInput.setOnEditorActionListener((v, actionId, event) -> {
            openTab(v.getText().toString().trim());
            return true;
        });
        root.addView(urlInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(inflater.getContext());
        tabList = new LinearLayout(inflater.getContext());
        tabList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(tabList);
        // Height 0 with weight 1 lets the list fill whatever space the address field leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // A missing "open_url" reads as false, so only callers that set it get the focused field.
        if (args != null && args.getBoolean("open_url")) {
            urlInput.requestFocus();
        }
        showTabs();
    }

    private CoBrowseProvider getProvider() {
        return MeetManager.getInst().getCoBrowseProvider();
    }

    private void openTab(String url) {
        CoBrowseProvider provider = getProvider();
        // The trimmed text is checked, so a blank or spaces-only entry is ignored and stays in the
        // field.
        if (provider == null || TextUtils.isEmpty(url)) {
            return;
        }
        provider.openTab(url);
        urlInput.setText(null);
        showTabs();
    }

    private void showTabs() {
        // Cleared before the provider check, so a provider gone away leaves an empty list rather
        // than stale rows.
        tabList.removeAllViews();
        CoBrowseProvider provider = getProvider();
        if (provider == null) {
            return;
        }
        int pad = FragmentNavigator.dpToPx(requireContext(), 12);
        for (final BrowserTab tab : provider.getTabs()) {
            TextView row = new TextView(requireContext());
            row.setText(tab.getUrl());
            row.setPadding(0, pad, 0, pad);
            // The row's own tab is closed, then the whole list is rebuilt from the provider,
            // dropping this row.
            row.setOnClickListener(v -> {
                provider.closeTab(tab);
                showTabs();
            });
            tabList.addView(row);
        }
    }
}
