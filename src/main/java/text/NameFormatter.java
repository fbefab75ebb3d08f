package text;

/** A stored name as it is offered for editing (the rename dialog's default text). */
public class NameFormatter {

    public static String format(String name) {
        return name == null ? "" : name.trim();
    }
}
