package sheet;

/**
 * An action sheet a screen can close when it changes under it.
 */
public interface ActionSheetListener {
    void dismissSheet();
}
