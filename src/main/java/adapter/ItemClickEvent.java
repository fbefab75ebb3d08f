package adapter;

/**
 * A click on one part of a list row, as the row's click handlers pass it on.
 */
public class ItemClickEvent {
}
