/*
 * Picks which Reference the share screen shows and builds the dial string it dials. attachView
 * looks for a Reference in MeetManager's list by number, then by location, then by selected flag,
 * and falls back to the first entry. It pushes that choice to the view together with the meeting
 * ID, count and address. sendLocation reads the same MeetManager state later.
 */
package app.location;

import android.net.Uri;

import app.model2.Reference;

import com.belrazo.binder.ui.meet.MeetManager;

import java.util.List;
import java.util.Objects;

/**
 * The default implementation of the location share presenter.
 */
public class LocationSharePresenterImpl implements LocationSharePresenter {
    private LocationShareView view;
    private String[] args;

    @Override
    public void init(String[] args) {
        this.args = args;
    }

    @Override
    public void attachView(LocationShareView view) {
        this.view = view;
        List<Reference> citylist = MeetManager.getInstance().getReferences();
        if (!citylist.isEmpty()) {
            int i = -1;
            // A non-empty args must hold both entries: index 0 is matched against URLs and index 1
            // against titles.
            if (args != null && args.length > 0) {
                for (Reference ref : citylist) {
                    i++;
                    if (Objects.equals(ref.getTitle(), args[1])) {
                        break;
                    }
                }
                // After the loop, i points either at the match or at the last element when nothing
                // matched, so this check tells them apart; e.g. titles [A, B] searched for C end
                // with i=1, which resets to -1.
                if (!Objects.equals(citylist.get(i).getTitle(), args[1])) {
                    i = -1;
                }
                if (i == -1) {
                    for (Reference ref : citylist) {
                        i++;
                        if (Objects.equals(ref.getUrl(), args[0])) {
                            break;
                        }
                    }
                    if (!Objects.equals(citylist.get(i).getUrl(), args[0])) {
                        i = -1;
                    }
                }
            }
            if (i == -1) {
                for (Reference ref : citylist) {
                    i++;
                    if (ref.isSelected()) {
                        break;
                    }
                }
                if (!citylist.get(i).isSelected()) {
                    i = -1;
                }
            }
            // Nothing matched and nothing is selected, so the first entry is shown.
            if (i == -1) {
                i = 0;
            }
            this.view.showLocation(citylist.get(i).getUrl(), citylist.get(i).getTitle());
        }
        this.view.showMeetingId(MeetManager.getInstance().getMeetingId());
        if (MeetManager.getInstance().getParticipantInfo() != null) {
            this.view.showCount(String.valueOf(MeetManager.getInstance().getParticipantInfo().getCount()));
        }
        if (MeetManager.getInstance().getLocationInfo() != null) {
            this.view.showAddress(MeetManager.getInstance().getLocationInfo().getAddress());
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void sendLocation(String number) {
        // For example, number 5551234, meeting ID 123456 and count 4 give
        // 5551234,,,123456%23,,4%23, since Uri.encode turns '#' into %23 for the tel: URI.
        String encodedHash = Uri.encode("#");
        // number,,,meetingid#,,participant_count#
        number = number + ",,," + MeetManager.getInstance().getMeetingId() + encodedHash;
        if (MeetManager.getInstance().getParticipantInfo() != null) {
            number = number + ",," + MeetManager.getInstance().getParticipantInfo().getCount() + encodedHash;
        }
        // If the view was detached before confirmation, the string is built but nothing is dialed.
        if (view != null) {
            view.dialPhone(number);
        }
    }
}
