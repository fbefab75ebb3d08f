/*
 * Names view id resources read from the generated R: time and date fields, attendee and member
 * lists, meeting type and options layouts, menu items, the template list, buttons, and badge and
 * subtitle texts. Each static final field holds whatever id the build gives that view.
 */
package res;

/**
 * View id resource ids under the names callers use; each reads the generated R.
 */
public final class ViewIds {
    public static final int action_button = R.id.action_button;
    public static final int attendees_layout = R.id.attendees_layout;
    public static final int cover_view = R.id.cover_view;
    public static final int date_layout = R.id.date_layout;
    /**
     * The name stands as it is in R and must match the layout's id exactly.
     */
    public static final int don_not_allow_edit = R.id.don_not_allow_edit;
    public static final int empty = R.id.empty;
    public static final int end_time = R.id.end_time;
    public static final int fragment_container = R.id.fragment_container;
    public static final int meet_agenda = R.id.meet_agenda;
    public static final int meet_name = R.id.meet_name;
    public static final int meeting_type_layout = R.id.meeting_type_layout;
    public static final int meeting_type_selector = R.id.meeting_type_selector;
    public static final int member_list = R.id.member_list;
    public static final int menu_done = R.id.menu_done;
    public static final int menu_search = R.id.menu_search;
    public static final int options_layout = R.id.options_layout;
    /**
     * progress, title and toolbar also appear in res.Ids under the same names and read the same
     * R.id values.
     */
    public static final int progress = R.id.progress;
    public static final int rv_templates = R.id.rv_templates;
    public static final int save_button = R.id.save_button;
    public static final int search_button = R.id.search_button;
    public static final int start_time = R.id.start_time;
    public static final int title = R.id.title;
    public static final int toolbar = R.id.toolbar;
    public static final int tx_badge = R.id.tx_badge;
    public static final int tx_pages = R.id.tx_pages;
    public static final int tx_subtitle = R.id.tx_subtitle;

    private ViewIds() {
    }
}
