package event;

/**
 * A request to the meeting screens' UI, posted sticky on the event bus: its code says what to do
 * (5001: close the meeting UI).
 */
public class UiEvent {
    public final int code;

    public UiEvent(int code) {
        this.code = code;
    }

    public static UiEvent create(int code) {
        return new UiEvent(code);
    }
}
