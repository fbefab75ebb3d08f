/*
 * Drives the share and chat panel of a meeting for one board. start must run first: it stores the
 * board id, registers for event bus events and creates the file interactor and the binder
 * controller. attachView then fetches the binder summary and loads the chat list. shareFile builds
 * a share URL asynchronously, and the send methods forward messages and files to the chat session.
 * Event bus callbacks keep the chat list and share toggle current until release unregisters and
 * frees both helpers. The view is read live in every callback, so results that arrive after
 * detachView are dropped.
 */
package meet.share;

import android.text.TextUtils;

import app.workspace.GroupManager;
import app.workspace.MepCoreManager;

import core.AppContext;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.EventBusUtils;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import java.util.List;

import file.browser.AttachmentCallbacks;
import file.browser.AttachmentHelper;
import file.browser.ShareHelper;

import org.greenrobot.eventbus.Subscribe;

import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Document3;

import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.CommentEvents;
import app.interactor.FileImportInteractorImpl;
import app.interactor.FileInteractor;

import app.files.FileInfo;
public class SharePresenter implements SelectionListener, AttachmentCallbacks {

    private static final String TAG = "f";
    private ShareView view;
    /**
     * Built in start with only its id set, then handed to the file interactor.
     */
    protected Board board;
    /**
     * Created in start and nulled in release; attachView and startShare use it without a null
     * check, so they must run between start and release.
     */
    private BinderRepository publicUrlFetcher;
    private GroupManager session;
    private FileInteractor shareManager;
    /**
     * Stays null until start, and feeds both the summary fetch and the share URL built in
     * shareFile.
     */
    private String boardId = null;

    @Override
    public void attachView(ShareView v) {
        view = v;
        publicUrlFetcher.fetchBinderSummary(boardId, null);
        MeetManager.getInstance().loadChatItems();
        // Outside a meeting there is no chat session, so the list is left unset until an add event
        // arrives.
        if (MeetManager.getInstance().getChatSession() != null) {
            view.setListItems(MeetManager.getInstance().getChatSession().getMessages());
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void start(String boardId) {
        this.boardId = boardId;
        // This registration must be matched by the unregister in release, or the bus keeps calling
        // this presenter after the screen is gone.
        EventBusUtils.register(this);
        session = MepCoreManager.getInstance().getGroupManager();
        board = new Board();
        board.setId(boardId);
        shareManager = new FileImportInteractorImpl();
        shareManager.setBinder(board);
        publicUrlFetcher = new BinderController();
    }

    @Override
    public boolean canShare() {
        // Hosts and presenters use the group's host flag and everyone else uses the participant
        // flag; session is assigned in start, so this needs a prior start.
        if (MeetManager.getInstance().isHost() || MeetManager.getInstance().isPresenter()) {
            return session.getGroup().isHostShareEnabled();
        } else {
            return session.getGroup().isParticipantShareEnabled();
        }
    }

    @Override
    public void release() {
        EventBusUtils.unregister(this);
        // Nulling after release means a second release skips both release calls.
        if (shareManager != null) {
            shareManager.release();
            shareManager = null;
        }
        if (publicUrlFetcher != null) {
            publicUrlFetcher.release();
            publicUrlFetcher = null;
        }
    }

    @Override
    public void shareFile(String shareUrl, final Document3 file, Document2 pageFile) {
        // A null file returns before any progress is shown, so the view gets no callback.
        if (file == null) {
            return;
        }

        final String name = file.getFullName();
        // After release the fetcher is null and the call does nothing, again without a callback.
        if (publicUrlFetcher != null) {
            if (view != null) {
                view.showProgress();
            }
            publicUrlFetcher.registerListener(file, new CommentEvents() {
                @Override
                public void onCommentAdded(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG,
                            "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}",
                            viewUrl, pictureUrl, downloadUrl);
                    viewUrl = AppContext.getInstance().getServerUrl() + "/board/" + boardId + shareUrl;
                    viewUrl += downloadUrl.substring(downloadUrl.lastIndexOf("&t="),
                            downloadUrl.length());
                    String url = viewUrl;
                    if (view != null) {
                        view.showShareUrl(url, name, pageFile);
                        // Progress is hidden after the URL is shown, in the error path as well.
                        view.hideProgress();
                    }
                }

                @Override
                public void onCommentError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        // On error the file's own URL is shown with its resource file, and the
                        // error is shown only when that URL is empty.
                        String url = file.getUrl();
                        if (TextUtils.isEmpty(url)) {
                            view.showShareError(errorCode, message);
                        } else {
                            view.showShareUrl(url, name, file.getResourceFile());
                        }
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void sendMessage(String data) {
        // Without a chat session the message is dropped with no callback, and send results are
        // only logged.
        if (MeetManager.getInstance().getChatSession() != null) {
            MeetManager.getInstance().getChatSession().sendMessage(data, null, new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.d(TAG, "sendChat(), success={}", v);
                }

                @Override
                public void onError(MeetError error) {
                    Log.e(TAG, "sendChat(), code={}, message={}", error.getErrorCode(),
                            error.getErrorMessage());
                }
            });
        }
    }

    @Override
    public void sendChatItem(FileInfo attachment) {
        if (MeetManager.getInstance().getChatSession() != null) {
            MeetManager.getInstance().getChatSession().sendFile(attachment, new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.d(TAG, "sendChat(), success={}", v);
                }

                @Override
                public void onError(MeetError error) {
                    Log.e(TAG, "sendChat(), code={}, message={}", error.getErrorCode(),
                            error.getErrorMessage());
                }
            });
        }
    }

    @Override
    public List buildShareItems(BinderPage mBinderPage) {
        // Passes this presenter in as the attachment callbacks for the items built.
        return AttachmentHelper.buildShareItems(this, mBinderPage);
    }


    @Override
    public void startShare(String url, List<BinderPage> items, boolean uploadFile) {
        // The board comes from the binder controller rather than the field, and the view is passed
        // for both of the last two parameters.
        final Board board = publicUrlFetcher.getProfile();

        ShareHelper.uploadAndShare(url, items, uploadFile, board, view, view);
    }

    @Subscribe
    public void onSubscribeEvent(EventBusUtils.SessionEvent event) {
        switch (event.getEventCode()) {
            // For this code, and only while in a meeting, sharing is enabled exactly when the
            // local user is the presenter.
            case 1034:
                if (view != null) {
                    MeetManager.getInstance();
                    if (MeetManager.isInMeet()) {
                        boolean isPresenter = MeetManager.getInstance().isPresenter();
                        view.setShareEnabled(isPresenter);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(EventBusUtils.ValueEvent event) {
        switch (event.getEventCode()) {
            // chat items added
            case 2058:
                if (view != null) {
                    // event.value is a raw Object cast to List, so its elements must be the
                    // SessionItem values the view expects.
                    view.onItemsAdded((List) event.value);
                }
                break;

            // chat items removed
            case 2059:
                if (view != null) {
                    view.onItemsRemoved((List) event.value);
                }
                break;

            // chat items updated
            case 2060:
                if (view != null) {
                    view.onItemsUpdated((List) event.value);
                }

            default:
                break;
        }
    }
}
