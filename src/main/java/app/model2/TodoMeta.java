package app.model2;

/** What a feed's to-do tells about itself: its name and its board. {@link TodoItem} is one. */
public interface TodoMeta {

    String getName();

    /** The board of the to-do; null when it has none. */
    Board getTodoBinder();
}
