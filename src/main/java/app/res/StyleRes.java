/*
 * Gathers style resource ids as int constants, each copied from the R.style field of the same
 * name; there are only static fields, and the private constructor prevents instances.
 */
package app.res;

/**
 * Style resource ids under the names callers use; each reads the generated R.
 */
public final class StyleRes {
    public static final int AssignedSubtitle = R.style.AssignedSubtitle;
    public static final int LockedSubtitle = R.style.LockedSubtitle;
    public static final int UnassignedSubtitle = R.style.UnassignedSubtitle;
    public static final int meet_name_text = R.style.meet_name_text;
    public static final int mention_content_text = R.style.mention_content_text;
    public static final int rule_logic_keyword = R.style.rule_logic_keyword;
    public static final int text_appearance_assigned = R.style.text_appearance_assigned;
    public static final int text_appearance_unassigned = R.style.text_appearance_unassigned;

    /**
     * Private and empty, so the class cannot be instantiated.
     */
    private StyleRes() {
    }
}
