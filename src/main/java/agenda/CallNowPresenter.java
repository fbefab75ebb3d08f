/*
 * Contract that CallNowFragment drives: it takes the entities to invite, exposes selected users,
 * contacts and binder users, and starts a call with a topic, binder, options and invitees.
 */
package agenda;

import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;

import app.mvp.Presenter;

import com.belrazo.binder.ui.vo.EntityVO;

import contact.ContactInfo;

import java.util.List;

import meeting.MeetConfig.MeetStartOptions;

public interface CallNowPresenter extends Presenter<MeetInviteView, List<EntityVO>> {
    void setEntities(List<EntityVO> entities);

    boolean hasInvitees();

    List<User> getSelectedUsers();

    List<ContactInfo<?>> getContacts();

    void startCall(String topic, UserBinder binder, MeetStartOptions startOptions,
                   List<ContactInfo<?>> invitees);
    List<BoardUser> getUsers();
}
