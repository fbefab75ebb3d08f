/*
 * Translates error codes from two sources into one small set of app codes, and turns each app code
 * into a fixed English message. mapErrorCode takes numeric codes from downloads and server calls,
 * and mapSdkErrorCode takes the code carried by an SDKException. getErrorMessage is then called on
 * the result. Anything that neither mapper recognises becomes 0, which reads as "Unknown error".
 */
package app.core;

import com.belrazo.meetsdk.SDKException;

public class ErrorMapper {

    // Maps a server error code to one of the codes described by getErrorMessage()
    public static int mapErrorCode(int androidErrorCode) {
        // Several raw codes can share one app code; for example 100, 150 and 413 all become 4, the
        // plan-limit code.
        switch (androidErrorCode) {
            case 100:
            case 110:
            case 120:
            case 130:
            case 150:
            case 160:
            case 170:
            case 413:
                return 4;

            case 400:
                return 9;

            case 401:
            case 2020:
            case 2081:
            case 2082:
            case 2083:
            case 2085:
                return 6;

            case 403:
                return 3;

            case 404:
            case 406:
            case 409:
            case 60010:
                return 7;

            case 408:
                return 5;

            case 412:
                return 8;

            case 3000:
                return 2;

            case 10201:
                return 1;

            case 60020:
                return 11;

            case 60030:
                return 12;

            case 60040:
                return 13;
        }

        // Any code not listed here, including a negative one, falls through to 0.
        return 0;
    }

    /**
     * Maps the SDK's own numbering, which differs from mapErrorCode's input, into the same app
     * codes. This is the only mapper that can yield 10; for example 1027 gives 10, "The request is
     * not supported by the device or declined by the user".
     */
    public static int mapSdkErrorCode(SDKException e) {
        int errorCode = e.getErrorCode();
        switch (errorCode) {
            case 2:
                return 9;
            case 3:
            case 4:
                return 2;
            case 258:
            case 514:
            case 515:
                return 8;
            case 260:
            case 771:
            case 775:
                return 7;
            case 1027:
            case 1283:
                return 10;
            case 516:
            case 770:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Returns a message for codes 1 to 13, and "Unknown error" for 0 or any other value, so the
     * result is never null.
     */
    public static String getErrorMessage(int errorCode) {
        String msg;
        switch (errorCode) {
            case 1:
                msg = "No account is linked yet";
                break;

            case 2:
                msg = "No network connection";
                break;

            case 3:
                msg = "No permission for the request";
                break;

            case 4:
                msg = "Exceed limit of the user’s plan";
                break;

            case 5:
                msg = "Request timeout";
                break;

            case 6:
                msg = "Invalid account info";
                break;

            case 7:
                msg = "Some object related with the request is invalid";
                break;

            case 8:
                msg = "The precondition of the request is not satisfied";
                break;

            case 9:
                msg = "The request is not valid which typically means parameter error";
                break;

            case 10:
                msg = "The request is not supported by the device or declined by the user";
                break;

            case 11:
                msg = "Meeting already ended";
                break;

            case 12:
                msg = "Incorrect meet password";
                break;

            case 13:
                msg = "Waiting list is enabled";
                break;

            default:
                msg = "Unknown error";
                break;
        }

        return msg;
    }



}
