package api;

/**
 * The kind of a chat as the client API hands it to the host app.
 */
public enum ChatType {
    PrivateChat,
    GroupChat,
    RelationChat,
    FlowChat,
    WeChat,
    WhatsApp
}
