package integration.model;

/**
 * The body of a recipient-view (signing page) request: the recipient who signs, the board,
 * transaction and step the signing belongs to, and the step action it completes.
 */
public class SigningRequest {
    public String recipient_id;
    public String board_id;
    public long transaction_sequence;
    public long step_sequence;
    public String action_id;

    public SigningRequest(String recipientId, String boardId, long transactionSequence,
                          long stepSequence, String actionId) {
        this.recipient_id = recipientId;
        this.board_id = boardId;
        this.transaction_sequence = transactionSequence;
        this.step_sequence = stepSequence;
        this.action_id = actionId;
    }
}
