package sharing;

/** The page viewer's sharing of the open file (kept by the viewer; its screens share through the page controller). */
public class SharingController {
}
