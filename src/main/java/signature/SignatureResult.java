/*
 * Holds one check's outcome, whether the drawing was rejected and why, fixed at construction and
 * only read afterwards.
 */
package signature;

/**
 * The outcome of checking one signature drawing.
 */
public class SignatureResult {

    private final boolean invalid;
    private final String reason;

    public SignatureResult(boolean invalid, String reason) {
        this.invalid = invalid;
        this.reason = reason;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public String getReason() {
        return reason;
    }
}
