package drawing;

/**
 * What a drawing tool is doing on the page: a stroke begins, moves, ends.
 */
public enum DrawEvent {
    BEGIN, MOVE, END
}
