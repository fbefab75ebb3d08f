package entity;

/**
 * A text message of a meet's chat, as handed to the comment sender (ChatProvider.sendMessage).
 */
public class ChatMessage {
    private final String text;

    public ChatMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
