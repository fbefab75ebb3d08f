package meetoptions;

/**
 * Options for opening a meeting's details screen in join mode (MepClientInternal.createMeetFragment).
 * No option is read yet: the screen's defaults apply.
 */
public class JoinOptions {
}
