package app.res;

/**
 * Menu resource ids under the names callers use; each reads the generated R.
 */
public final class MenuRes {
    public static final int O = R.menu.o;
    public static final int PARTICIPANT_MENU = R.menu.participant_menu;
    public static final int chatSearchMenu = R.menu.chat_search_menu;
    public static final int contacts = R.menu.contacts;
    public static final int duplicateConversation = R.menu.duplicate_conversation;
    public static final int editMenu = R.menu.edit_menu;
    public static final int inviteViaEmail = R.menu.invite_via_email;
    public static final int menuDone = R.menu.menu_done;
    public static final int menuSearch = R.menu.menu_search;
    public static final int menuSelectChannel = R.menu.menu_select_channel;
    public static final int menu_add_stamp = R.menu.menu_add_stamp;
    public static final int menu_avatar_options = R.menu.menu_avatar_options;
    public static final int menu_client_profile = R.menu.menu_client_profile;
    public static final int menu_cm_members_file_list = R.menu.menu_cm_members_file_list;
    public static final int menu_content_library_esign = R.menu.menu_content_library_esign;
    public static final int menu_custom_due_date = R.menu.menu_custom_due_date;
    public static final int menu_done = R.menu.menu_decline_done;
    public static final int menu_edit_client = R.menu.menu_edit_client;
    public static final int menu_edit_props = R.menu.menu_edit_props;
    public static final int menu_mentions = R.menu.menu_mentions;
    public static final int menu_new_chat_options = R.menu.menu_new_chat_options;
    public static final int menu_profile_edit = R.menu.menu_profile_edit;
    public static final int menu_project = R.menu.menu_project;
    public static final int menu_save = R.menu.menu_save;
    public static final int menu_search = R.menu.menu_search;
    public static final int menu_send_invitation = R.menu.menu_send_invitation;
    public static final int menu_stamp_item = R.menu.menu_stamp_item;
    public static final int menu_your_flows = R.menu.menu_your_flows;
    public static final int notifications_menu = R.menu.notifications_menu;
    public static final int presence_item_menu = R.menu.presence_item_menu;
    public static final int quick_link = R.menu.quick_link;
    public static final int reassign_member_menu = R.menu.reassign_member_menu;
    public static final int saveMenu = R.menu.save_menu;
    public static final int search = R.menu.search;
    public static final int searchContacts = R.menu.search_contacts;
    public static final int searchMenu = R.menu.search_menu;
    public static final int search_menu = R.menu.search_menu;
    public static final int selectChannel = R.menu.select_channel;
    public static final int selectChat = R.menu.select_chat;
    public static final int select_signers = R.menu.select_signers;
    public static final int timelineFilter = R.menu.timeline_filter;
    public static final int transactionList = R.menu.transaction_list;
    public static final int transactionsMenu = R.menu.transactions_menu;
    public static final int user_list_menu = R.menu.user_list_menu;
    public static final int your_team_menu = R.menu.your_team_menu;

    private MenuRes() {
    }
}
