package sign;

/** The page viewer's signing helper (kept by the viewer; signing goes through its page controller). */
public class SignHelper {
}
