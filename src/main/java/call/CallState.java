/*
 * Maps integer status codes from a call log to call states: 100 to 130 are in-progress stages, 200
 * to 240 are end states, and any other code becomes INVALID.
 */
package call;

public enum CallState {
    INVALID(0),

    INITIALIZED(100),
    RINGING(110),
    CONNECTING(120),
    CONNECTED(130),
    CANCELED(200),
    NO_ANSWER(210),
    DECLINED(220),
    ENDED(230),
    FAILED(240);

    CallState(int code) {
        this.code = code;
    }

    public static CallState fromCode(int code) {
        switch (code) {
            case 100:
                return INITIALIZED;
            case 110:
                return RINGING;
            case 120:
                return CONNECTING;
            case 130:
                return CONNECTED;
            case 200:
                return CANCELED;
            case 210:
                return NO_ANSWER;
            case 220:
                return DECLINED;
            case 230:
                return ENDED;
            case 240:
                return FAILED;
        }
        return INVALID;
    }


    private int code;

    public int getCode() {
        return code;
    }

    /**
     * True only for the five end states from 200 to 240; INVALID, with code 0, and the in-progress
     * states count as not finished.
     */
    public boolean isFinished() {
        return code == 200 || code == 210 || code == 220 || code == 230 || code == 240;
    }
}
