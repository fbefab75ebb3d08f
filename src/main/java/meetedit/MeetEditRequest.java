package meetedit;

import app.model2.UserBinder;

/** A request to edit a meet: the meet and which occurrences the edit covers (the edit option). */
public class MeetEditRequest {

    private final UserBinder meet;
    private int editOption;

    public MeetEditRequest(UserBinder meet) {
        this.meet = meet;
    }

    public UserBinder getMeet() {
        return meet;
    }

    public int getEditOption() {
        return editOption;
    }

    public void setEditOption(int editOption) {
        this.editOption = editOption;
    }
}
