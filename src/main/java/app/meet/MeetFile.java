package app.meet;

/**
 * A file attached to a meeting, as the attachment list of app.presenter.AttachmentView shows it.
 */
public class MeetFile {
}
