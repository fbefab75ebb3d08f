/*
 * Each constant holds the same int as its R.id namesake, read when the class is initialised. A
 * view found through ViewIds.cover and one through R.id.cover are therefore the same view. Names
 * match the R entries exactly, so a search for either finds both. Adding an id means adding the
 * resource first; otherwise R.id has no such field and this class does not compile.
 */
package base;

/**
 * View id resource ids under the names callers use; each reads the generated R.
 */
public final class ViewIds {
    public static final int action_row = R.id.action_row;
    public static final int agenda = R.id.agenda;
    public static final int agenda_container = R.id.agenda_container;
    public static final int alt_container = R.id.alt_container;
    public static final int card_background = R.id.card_background;
    public static final int click_row = R.id.click_row;
    public static final int count = R.id.count;
    public static final int cover = R.id.cover;
    public static final int creator = R.id.creator;
    public static final int date = R.id.date;
    public static final int date_stub = R.id.date_stub;
    public static final int day = R.id.day;
    public static final int footer_button = R.id.footer_button;
    public static final int host_icon = R.id.host_icon;
    public static final int host_row = R.id.host_row;
    public static final int host_text = R.id.host_text;
    public static final int length = R.id.length;
    public static final int main_container = R.id.main_container;
    public static final int meet_name = R.id.meet_name;
    public static final int month = R.id.month;
    public static final int more_button = R.id.more_button;
    public static final int placeholder = R.id.placeholder;
    public static final int primary_button = R.id.primary_button;
    public static final int record_container = R.id.record_container;
    public static final int record_edit = R.id.record_edit;
    public static final int record_list = R.id.record_list;
    public static final int record_more = R.id.record_more;
    public static final int record_name = R.id.record_name;
    public static final int repeat = R.id.repeat;
    public static final int repeat_container = R.id.repeat_container;
    public static final int secondary_button = R.id.secondary_button;
    public static final int status = R.id.status;
    public static final int status_icon = R.id.status_icon;
    public static final int status_row = R.id.status_row;
    public static final int time_range = R.id.time_range;
    public static final int title_hint = R.id.title_hint;

    /**
     * Only static constants live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private ViewIds() {
    }
}
