/*
 * Builds the channel list for a ChatListView by reading channels from a ChannelRepo and attaching
 * to each the board from the core manager's ACD board list that has the same id. start must run
 * before attachView, or loadItems finds no repository and does nothing. The presenter registers
 * itself as the repository's change listener and forwards the repository's refreshed, added and
 * updated events to the view while one is attached.
 */
package app.actionitems;

import app.workspace.ChangeListener;
import app.workspace.MepCoreManager;

import app.model2.TemplateEntity;
import app.model2.UserBinder;

import channel.ChannelRepo;

import presenter.BasePresenter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomePresenter implements ChatListPresenter, BasePresenter<TemplateEntity> {

    private ChannelRepo channelRepo;
    private ChatListView view;

    /**
     * Board creation reloads and remaps every channel. Board updates and deletions only send the
     * view a refresh with a null list.
     */
    ChangeListener<UserBinder> listener = new ChangeListener<UserBinder>() {
        @Override
        public void onItemsCreated(Collection<UserBinder> items) {
            loadItems();
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> items) {
            if (view != null) view.onItemsRefreshed(null);
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> items) {
            if (view != null) view.onItemsRefreshed(null);
        }
    };

    private void loadItems() {
        if (channelRepo != null) {
            List<UserBinder> boards = MepCoreManager.getInstance().getAcdBoardList().getBinders();
            List<TemplateEntity> items = channelRepo.getChannels();
            // With no boards or no channels, the list goes to the view unmapped. When two boards
            // share an id, the later one wins in the map.
            if (boards != null && !items.isEmpty()) {
                // Attach the matching board to each channel by board id
                Map<String, UserBinder> map = new HashMap<>();
                for (UserBinder board : boards) {
                    map.put(board.getBoardId(), board);
                }
                for (TemplateEntity item : items) {
                    // Keyed by the channel's getBinder value. Channels with no matching board keep
                    // whatever board they already had.
                    UserBinder board = map.get(item.getBinder());
                    if (board != null) {
                        item.setBoard(board);
                    }
                }
            }
            if (view != null) view.onItemsRefreshed(items);
        }
    }

    @Override
    public void start(Void param) {
        channelRepo = new ChannelRepo();
        channelRepo.setChangeListener(this);
        MepCoreManager.getInstance().getAcdBoardList().addChangeListener(listener);
    }

    @Override
    public void stop() {
        // Leaves the view attached; detachView is a separate call.
        if (channelRepo != null) channelRepo.close();
        MepCoreManager.getInstance().getAcdBoardList().removeChangeListener(listener);
    }

    @Override
    public void attachView(ChatListView view) {
        this.view = view;
        // Attaching always triggers an immediate load for the new view.
        loadItems();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onItemsRefreshed(List<TemplateEntity> items) {
        if (view != null) view.onItemsRefreshed(items);
    }

    @Override
    public void onItemsAdded(List<TemplateEntity> items) {
        if (view != null) view.onItemsAdded(items);
    }

    @Override
    public void onItemsUpdated(List<TemplateEntity> items) {
        if (view != null) view.onItemsUpdated(items);
    }
}
