/*
 * Turns an integer code from a call log into a channel; 10 and 20 are recognised and every other
 * code gives INVALID.
 */
package call;

public enum CallChannel {
    INVALID(0),
    UC(10),
    PHONE(20);

    private int code;

    CallChannel(int code) {
        this.code = code;
    }

    public static CallChannel fromCode(int code) {
        switch (code) {
            case 10:
                return UC;
            case 20:
                return PHONE;
        }
        return INVALID;
    }
}
