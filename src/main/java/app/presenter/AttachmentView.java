/*
 * Item presenter over ComposerView and MeetFile. It declares callbacks for selecting, opening and
 * removing files, a badge count, empty and error display, and refresh. Its asynchronous loading
 * reports a CallManager through ResultCallback.
 */
package app.presenter;

import app.call3.CallManager;
import com.belrazo.meetsdk.ComposerView;
import app.meet.MeetFile;

import app.mvp.ItemPresenter;

import android.content.Context;

import app.interactor.ResultCallback;

public interface AttachmentView extends ItemPresenter<ComposerView, MeetFile> {

    void showBadge(int count);

    void onItemSelected(MeetFile file);

    void loadItems(Context context, ResultCallback<CallManager> callback);

    void onItemOpened(MeetFile file);

    void onItemRemoved(MeetFile file);

    void showEmpty();

    void hideEmpty();

    void showError(String error);

    void refresh();

    void onAttachmentChanged(CallManager result);
}
