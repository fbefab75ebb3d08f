package app.model2;

/**
 * The recording of a meet: a resource of the meet's inner board (object = the inner board, id =
 * the resource named by the board's "meet_record_resource").
 */
public class MeetRecord extends Document3 {

    public MeetRecord() {
    }
}
