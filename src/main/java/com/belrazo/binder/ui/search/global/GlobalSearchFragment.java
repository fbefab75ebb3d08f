/*
 * Each search cancels both latest requests by id, then runs the chat search. Only after that
 * search answers, with success or error, does it run the message search, appending to the same
 * list; the adapter gets the combined list once at the end. Typing is debounced through the
 * main-thread handler: each change drops the pending search and posts a new one 500 ms later,
 * while submit drops it and searches at once. Request ids are fresh UUIDs kept in fields, so a
 * newer search or the loss of the view can cancel them.
 */
package com.belrazo.binder.ui.search.global;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.interactor.ListItems;
import app.interactor.ResultCallback;
import app.interactor.SearchRequestManager;
import base.BaseFragment;

/**
 * Searches everything the user holds for a word: the chats by name and the messages in them
 * (GlobalSearchAdapter shows both). Typing searches after a short pause; an empty word clears.
 */
public class GlobalSearchFragment extends BaseFragment {
    /**
     * Each request asks for up to 1000 results, and no further page is ever fetched.
     */
    private static final int PAGE = 1000;

    private final SearchRequestManager requestManager = new SearchRequestManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GlobalSearchAdapter adapter;
    /**
     * These fields hold the id of the latest request of each kind, which is what cancel targets.
     */
    private String chatsRequestId = "";
    private String messagesRequestId = "";

    public static GlobalSearchFragment newInstance() {
        return new GlobalSearchFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        SearchView searchView = new SearchView(inflater.getContext());
        // Not iconified means the search field shows expanded and ready for input instead of as an
        // icon.
        searchView.setIconified(false);
        root.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new GlobalSearchAdapter(requireActivity());
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Passing null removes every runnable posted on this handler, so a pending delayed
                // search cannot run after this one.
                handler.removeCallbacksAndMessages(null);
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                handler.removeCallbacksAndMessages(null);
                // Example: typing "a" then "b" quickly posts a search for "a", and the change to
                // "ab" removes it, so only "ab" is searched, 500 ms after the last keystroke.
                handler.postDelayed(() -> search(newText), 500L);
                return true;
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A delayed search still pending would otherwise run against the adapter after the view is
        // gone.
        handler.removeCallbacksAndMessages(null);
        requestManager.cancel(chatsRequestId);
        requestManager.cancel(messagesRequestId);
    }

    /** The chats whose name has the word, then the messages that have it. */
    public void search(String keyword) {
        requestManager.cancel(chatsRequestId);
        requestManager.cancel(messagesRequestId);
        // A null keyword becomes "", and an all-space one trims to empty, so both clear the list
        // without sending any request.
        final String word = keyword == null ? "" : keyword.trim();
        adapter.setKeyword(word);
        if (word.isEmpty()) {
            adapter.setItems(new ArrayList<>());
            return;
        }
        // Both callbacks share this list; chats are added first, so they come before messages in
        // the results.
        final List<ListItems.ListItem> found = new ArrayList<>();
        chatsRequestId = UUID.randomUUID().toString();
        requestManager.search(new ListItems.SearchCriteria(chatsRequestId).keyword(word).limit(PAGE), new ResultCallback<ListItems.SearchResponse>() {
            @Override
            public void onSuccess(ListItems.SearchResponse chats) {
                found.addAll(chats.items());
                searchMessages(word, found);
            }

            @Override
            public void onError(int errorCode, String message) {
                // getContext() is null once the fragment is detached, so the toast is then
                // skipped.
                if (getContext() != null && message != null && !message.isEmpty()) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
                // A failed chat search still goes on to the message search, so its results are
                // shown anyway.
                searchMessages(word, found);
            }
        });
    }

    private void searchMessages(final String word, final List<ListItems.ListItem> found) {
        // Stored before sending, so a later search or onDestroyView cancels this request and not
        // an older one.
        messagesRequestId = UUID.randomUUID().toString();
        // The "comment" type is what turns this into the message search, unlike the chat request,
        // which has no type.
        requestManager.search(new ListItems.SearchCriteria(messagesRequestId).type("comment").keyword(word).limit(PAGE),
                new ResultCallback<ListItems.SearchResponse>() {
                    @Override
                    public void onSuccess(ListItems.SearchResponse messages) {
                        found.addAll(messages.items());
                        adapter.setItems(found);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // On failure, any chats already found are still shown.
                        adapter.setItems(found);
                    }
                });
    }
}
