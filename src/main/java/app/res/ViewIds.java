/*
 * Holds view resource ids as int constants: four fields named by entry index get their values in a
 * static initializer, and the remaining fields give callers readable names that copy matching R.id
 * entries.
 */
package app.res;

// View resource ids, each field named after its entry index within the type.
public final class ViewIds {
    /**
     * These are blank finals assigned in the static block, not constant variables, so the compiler
     * does not inline them into callers and they cannot serve as switch case labels.
     */
    public static final int viewId0;
    public static final int viewId1;
    public static final int viewId2;
    public static final int viewId5;
    static {
        // The values rise by one per entry index, so index 0 holds 2131296256 and index 5 holds
        // 2131296261, five higher; indexes 3 and 4 have no field here.
        viewId0 = 2131296256;
        viewId1 = 2131296257;
        viewId2 = 2131296258;
        viewId5 = 2131296261;
    }

    // names callers use (resources/genres)
    public static final int add_file_group = R.id.add_file_group;
    /**
     * Each alias is set from its R.id entry when this class initializes and, being final, keeps
     * that value afterwards.
     */
    public static final int btn_select_file = R.id.btn_select_file;
    public static final int btn_submit = R.id.btn_submit;
    /**
     * The waiting-room radio ids pair with the title, subtitle and container ids below.
     */
    public static final int rb_security_waiting_room_all = R.id.rb_security_waiting_room_all;
    public static final int rb_security_waiting_room_guests = R.id.rb_security_waiting_room_guests;
    public static final int rv_attachments = R.id.rv_attachments;
    public static final int security_password = R.id.security_password;
    public static final int security_password_rb = R.id.security_password_rb;
    public static final int security_password_subtitle = R.id.security_password_subtitle;
    public static final int security_password_title = R.id.security_password_title;
    public static final int security_private = R.id.security_private;
    public static final int security_private_rb = R.id.security_private_rb;
    public static final int security_private_subtitle = R.id.security_private_subtitle;
    public static final int security_private_title = R.id.security_private_title;
    public static final int security_standard = R.id.security_standard;
    public static final int security_standard_rb = R.id.security_standard_rb;
    public static final int security_standard_subtitle = R.id.security_standard_subtitle;
    public static final int security_standard_title = R.id.security_standard_title;
    public static final int security_waiting_room_all = R.id.security_waiting_room_all;
    public static final int security_waiting_room_all_subtitle = R.id.security_waiting_room_all_subtitle;
    public static final int security_waiting_room_all_title = R.id.security_waiting_room_all_title;
    public static final int security_waiting_room_guests = R.id.security_waiting_room_guests;
    public static final int security_waiting_room_guests_subtitle = R.id.security_waiting_room_guests_subtitle;
    public static final int security_waiting_room_guests_title = R.id.security_waiting_room_guests_title;
    public static final int toolbar = R.id.toolbar;
    public static final int tv_add_file = R.id.tv_add_file;
    public static final int tv_description = R.id.tv_description;
    public static final int warning_layout = R.id.warning_layout;
    // end of names callers use
}
