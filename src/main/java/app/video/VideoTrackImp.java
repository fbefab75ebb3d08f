/*
 * Manages which render views show one roster member's video in a session. attach records a view
 * with its requested quality and asks the session for video into it. detach reverses this for one
 * view, and cleanup releases every attached view and resets the track. setRoster must run before
 * attach or detach, because both read the roster id.
 */
package app.video;

import android.view.ViewGroup;

import com.belrazo.meetsdk.ChatListBasePresenter;
import com.belrazo.meetsdk.ComposerView;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.util.Log;

import java.util.HashMap;

public class VideoTrackImp implements ChatListBasePresenter {
    private static final String TAG = "VideoTrackImp";
    private ComposerView roster;
    private VideoSession session;
    private boolean active = false;
    private TrackRole role;
    /**
     * Views currently receiving this roster's video, with the quality each one requested.
     */
    private HashMap<RenderViewGroup, RequestQuality> attachedViews;
    private TrackStats stats;

    /**
     * A new track starts in the local role, with zero sent and received counts and no attached
     * views.
     */
    public VideoTrackImp(VideoSession object){
    	session = object;
        role = TrackRole.Local;
        stats = new TrackStats();
        attachedViews = new HashMap<RenderViewGroup, RequestQuality>();
        stats.sent = 0;
        stats.received = 0;
    }

    /**
     * Standard, High and HD map to the AVProvider qualities of the same name; any other value
     * gives Low.
     */
    private AVProvider.VideoQuality toAvQuality(RequestQuality q){
    	AVProvider.VideoQuality res = AVProvider.VideoQuality.Low;
    	switch(q){
    	case Standard:
    		res = AVProvider.VideoQuality.Standard;
    		break;
    	case High:
    		res = AVProvider.VideoQuality.High;
    		break;
    	case HD:
    		res = AVProvider.VideoQuality.HD;
    		break;
    	default:
    		break;
    	}

    	return res;
    }

    
    @Override
    public ComposerView getRoster() {
        return roster;
    }

    @Override
    public void attach(RenderViewGroup view, RequestQuality q) {
        if (view == null) {
            Log.e(TAG, "attach, view is null");
            return;
        }

        Log.d(TAG, "attach, rosterID={}, view={}, q={}", roster.getRosterId(), view.hashCode(), q);

        // A view that is already attached is ignored, so its quality cannot change without
        // detaching first.
        if (attachedViews.containsKey(view)){
            Log.w(TAG, "attach, view already attached");
            return;
        }

        if (session.getSession() == null) {
            Log.e(TAG, "attach, has not joined session");
            return;
        }

        // The view is recorded only once a session exists, so a failed attach leaves no entry.
        attachedViews.put(view, q);
        session.getSession().requestVideo(roster.getRosterId(), toAvQuality(q), view, null);
    }

    @Override
    public TrackStats getStats() {
        return stats;
    }

    @Override
    public void detach(RenderViewGroup view) {
        if (view == null) {
            Log.e(TAG, "detach, view is null");
            return;
        }

        Log.d(TAG, "detach, rosterID={}, view={}", roster.getRosterId(), view.hashCode());
        // Unknown views and a missing session leave the map unchanged; a view is removed only
        // after unRequestVideo has been called.
        if (attachedViews.isEmpty() || !attachedViews.containsKey(view)){
            Log.e(TAG, "detach, does not contain the view");
            return;
        }

        if (session.getSession() == null) {
            Log.e(TAG, "detach, has not joined session");
            return;
        }

        session.getSession().unRequestVideo(roster.getRosterId(), view, null);
        attachedViews.remove(view);
    }

    public void cleanup() {

        // Without a joined session nothing is released or reset, so the attached views and the
        // roster stay as they were.
        if (session.getSession() == null) {
            Log.e(TAG, "cleanup, has not joined session");
            return;
        }

        for (ViewGroup view : attachedViews.keySet()){
            session.getSession().unRequestVideo(roster.getRosterId(), view, null);
        }

        attachedViews.clear();

        // clear data
        roster = null;
        active = false;
        stats = new TrackStats();
        session = null;
    }

    public void setRoster(ComposerView roster){
        this.roster = roster;
    }

    public void setActive(boolean active){
        this.active = active;
    }

    public void setStats(TrackStats s){
        stats = s;
    }

    public void setRole(TrackRole r){
        role = r;
    }
}
