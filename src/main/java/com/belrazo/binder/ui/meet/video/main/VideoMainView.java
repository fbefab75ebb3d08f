/*
 * Shows a meeting's video as one large active view plus a strip of thumbnails, driven by video
 * service callbacks, participant updates and thumbnail events. Two maps keyed by roster id hold
 * the joined participants and those who currently have a video track, and most handlers check
 * these maps before acting. The active view shows whichever roster lockState allows: a tapped
 * thumbnail, a spotlight, or otherwise the latest active speaker, falling back to the thumbnail
 * container's choice. Changing the active roster unsubscribes its render view before subscribing
 * the new roster's track in HD, while visible thumbnails subscribe in low quality and release
 * their tracks when hidden. The window mode decides what is visible, how this view measures itself
 * and where the strip is laid out.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import app.res.LayoutRes;
import app.res.ViewIds2;
import session.VideoSession;
import app.model2.SessionRoster;
import theme.ThemeManager;
import videomodel.VideoMode;
import videomodel.VideoRoster;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VideoService;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Acts as the listener for thumbnail taps and display events, for the active view's switch-back
 * request, and for the video service's track, spotlight and error callbacks.
 */
public class VideoMainView extends FrameLayout implements MXVideoThumbsContainerView.OnItemChangedListener, MXVideoActiveView.SwitchBackListener, VideoService.Listener {
    private static final String TAG = "a";
    /**
     * Gap between the thumbnail strip and this view's bottom edge, used by onLayout; presenting
     * mode lays the centered strip with no gap instead.
     */
    private int thumbsBottomMargin = 20;
    private MXVideoThumbsContainerView thumbsContainer;
    /**
     * Starts in normal mode; setVideoWindowMode changes it, and it decides visibility thresholds,
     * the measure pass and the strip's position.
     */
    private VideoMode mVideoMode = VideoMode.kAVVideoWindowModeNormal;
    private MXVideoActiveView activeView;
    private ViewGroup ownerView;
    private int deviceRotation;

    // 0: locked on a tapped video, 1: not locked, 2: locked on the spotlight video
    private int lockState = 1;
    private int initialized;
    /**
     * Last non-self active speaker, remembered even while locked so switchToDefaultRoster can
     * return to it; removeVideoRoster clears it once that roster has left the meeting.
     */
    private VideoRoster pendingActiveRoster = null;
    /**
     * Rosters that have a video track, keyed by roster id; filled in onVideoTrackAdded and emptied
     * in onVideoTrackRemoved, and most service callbacks ignore ids missing here.
     */
    private HashMap<String, VideoRoster> videoRosters = new HashMap<>();
    /**
     * Joined participants keyed by roster id, with or without video; its size feeds the
     * self-as-active check and the thumbnail visibility rule.
     */
    private HashMap<String, VideoRoster> participantRosters = new HashMap<>();

    public VideoMainView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Records a non-self speaker as pending in every lock state, but only switches the active
     * video when unlocked; a self speaker is never made active here, yet the thumbnails are still
     * refreshed.
     */
    public void handleActiveSpeaker(VideoRoster roster) {
        // Keep in mind that roster can be null!
        if (roster == null) {
            Log.d(TAG, "onActiveSpeaker roster=null");
            return;
        }
        Log.d(TAG, "onActiveSpeaker roster=" + roster.toString());
        if (!roster.isSelf()) {
            pendingActiveRoster = roster;
        }
        // Under a tap lock (0) or spotlight lock (2) the speaker is only remembered, so the locked
        // video stays on screen.
        if (lockState != 1) {
            return;
        }
        if (!roster.isSelf()) {
            switchActiveVideo(roster);
        }
        thumbsContainer.refreshDisplay();
    }

    /**
     * Requesting layout on the strip makes the next layout pass, and so onLayout, use the new
     * margin.
     */
    public void setThumbsBottomMargin(int thumbsBottomMargin) {
        Log.d(TAG, "onUIContainerChanged thumbsBottomMargin=" + thumbsBottomMargin);
        this.thumbsBottomMargin = thumbsBottomMargin;
        thumbsContainer.requestLayout();
    }

    /**
     * The participant entry is dropped before removeVideoRoster runs, so that call sees the roster
     * as gone: it clears a matching pending speaker and lets a spotlight lock release.
     */
    public void onParticipantRemoved(SessionRoster sessionRoster){
        participantRosters.remove(sessionRoster.getRosterId());
        VideoRoster roster = new VideoRoster(sessionRoster);
        thumbsContainer.removeRoster(roster);
        removeVideoRoster(roster);
        thumbsContainer.notifyDataChanged();
        // Re-reads the container's one-on-one state now that its roster count has changed.
        activeView.set1On1Mode(is1On1Mode());
    }

    /**
     * A joined participant is recorded and gets a thumbnail refresh only when no video roster
     * exists for the id, so a fresh wrapper without track state does not overwrite one built from
     * a track; any other invite state drops the participant and its thumbnail.
     */
    public void onParticipantChanged(SessionRoster sessionRoster) {
        VideoRoster roster = new VideoRoster(sessionRoster);
        if (sessionRoster.getInviteState() == SessionRoster.InviteResponse.JOINED) {
            participantRosters.put(sessionRoster.getRosterId(), roster);
            if (!videoRosters.containsKey(sessionRoster.getRosterId())) {
                thumbsContainer.refreshRoster(roster);
            }            
            // When the local user's entry changes, the active view refreshes its status display.
            if (roster.isSelf()) {
                activeView.refreshStatus();
            }
        } else {
            VideoRoster oldRoster = participantRosters.remove(sessionRoster.getRosterId());
            if (oldRoster != null) {
                thumbsContainer.removeRoster(roster);
            }
        }
    }

    /**
     * Only ids with a video roster are updated; the stored roster is changed in place, then pushed
     * to the active view and the thumbnails.
     */
    public void updateParticipant(SessionRoster sessionRoster) {
        String rosterId = sessionRoster.getRosterId();
        if (!videoRosters.containsKey(rosterId)) {
            Log.w(TAG, "updateParticipant, does not contain this video roster(id={})", rosterId);
            return;
        }
        VideoRoster roster = videoRosters.get(rosterId);
        if (roster != null) {
            roster.updateParticipant(sessionRoster);
            updateVideoRoster(roster);
        }
    }
    
    /**
     * Re-setting the roster on the active view lets it pick up the changed data, and
     * refreshActiveRoster then resubscribes if the render state no longer matches.
     */
    private void updateVideoRoster(VideoRoster videoRoster) {
        Log.d(TAG, "updateVideoRoster roster=" + videoRoster);
        if (activeView.isActiveRoster(videoRoster)) {
            activeView.setActiveRoster(videoRoster);
        }
        refreshActiveRoster();
        thumbsContainer.refreshRoster(videoRoster);
    }

    /**
     * Does nothing when the blocked state is unchanged; otherwise it stores the flag, passes it to
     * the active surface when this roster is active, and refreshes the thumbnail.
     */
    private void setRosterVideo(VideoRoster videoRoster, boolean isBlocked) {
        Log.d(TAG, "setRosterVideo roster=" + videoRoster.toString() + " isBlocked=" + isBlocked);
        if (videoRoster.isBlocked() == isBlocked) {
            Log.w(TAG, "setRosterVideo nothging changed!");
            return;
        }
        videoRoster.setBlocked(isBlocked);
        if (activeView != null && activeView.isActiveRoster(videoRoster)) {
            activeView.setSurfaceMirror(isBlocked);
        }

        thumbsContainer.refreshRoster(videoRoster);
    }

    /**
     * A second track for an id already in videoRosters is ignored; a new roster is marked video-on
     * and copies the track's ready state.
     */
    @Override
    public void onVideoTrackAdded(VideoService session, VideoTrack track) {
        SessionRoster videoParticipant = (SessionRoster) track.getParticipant();
        String rosterId = videoParticipant.getRosterId();
        Log.d(TAG, "onVideoTrackAdded, rosterID=" + rosterId + " name=" + videoParticipant.getSortKey());
        if (videoRosters.containsKey(rosterId)) {
            Log.w(TAG, "onVideoTrackAdded, already has this video roster");
            return;
        }

        VideoRoster videoRoster = new VideoRoster(videoParticipant);
        videoRoster.setTrackReady(track.isReady());
        videoRoster.setVideoOn(true);

        videoRosters.put(rosterId, videoRoster);
        addVideoRoster(videoRoster);
    }

    /**
     * Adjusts visibility, refreshes the active video, then adds or refreshes this roster's
     * thumbnail.
     */
    private void addVideoRoster(VideoRoster videoRoster) {
        Log.d(TAG, "addVideoRoster roster=" + videoRoster);

        // The first video makes the active view visible in normal mode; presenting mode keeps it
        // hidden and shows only the strip.
        if (activeView.getVisibility() == View.GONE) {
            if (mVideoMode != VideoMode.kAVVideoWindowModePresenting) {
                activeView.setVisibility(View.VISIBLE);
            }
        }
        if (mVideoMode == VideoMode.kAVVideoWindowModePresenting) {
            if (thumbsContainer.getVisibility() != View.VISIBLE) {
                thumbsContainer.setVisibility(VISIBLE);
            }
        }

        // If the active view already shows this roster, for example a participant selected before
        // starting video, setActiveVideo swaps in the new roster and subscribes its HD track.
        if (activeView.isActiveRoster(videoRoster)) {
            setActiveVideo(videoRoster);
        }

        refreshActiveRoster();

        // Joined participants already have a thumbnail to refresh; a roster not in
        // participantRosters gets a new one.
        if (participantRosters.containsKey(videoRoster.getRosterId())) {
            thumbsContainer.refreshRoster(videoRoster);
        } else {
            Log.d(TAG, "addVideoRoster: how did a non-participant start video?");
            thumbsContainer.addRoster(videoRoster);
        }

        // In normal mode the strip appears only from two rosters on: one roster is shown by the
        // active view alone, a second makes the strip visible.
        if (mVideoMode != VideoMode.kAVVideoWindowModePresenting) {
            if (thumbsContainer.getRosterCount() > 1) {
                if (thumbsContainer.getVisibility() != View.VISIBLE) {
                    thumbsContainer.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Handles a roster whose video stopped or who left, then picks a new active video if the
     * removed roster was shown.
     */
    private void removeVideoRoster(VideoRoster videoRoster) {
        Log.d(TAG, "removeVideoRoster roster=" + videoRoster.toString());
        //if this roster is pending to active roster ,clear this and use the active one instead.
        if (pendingActiveRoster != null && pendingActiveRoster.equals(videoRoster) && !participantRosters.containsKey(videoRoster.getRosterId())) {
            pendingActiveRoster = null;
        }
        // Re-setting the active roster passes the changed copy to the active view before the
        // switch decision below.
        if (activeView.isActiveRoster(videoRoster)) {
            activeView.setActiveRoster(videoRoster);
        }

        thumbsContainer.refreshRoster(videoRoster);

        VideoRoster roster = activeView.getActiveRoster();

        // A tap lock (0) is undone and falls into the else branch, which switches to the default
        // roster and unlocks. A spotlight lock (2) holds while the roster is still a participant
        // who only turned video off, and is released only once it has left.
        if (roster == null || roster.equals(videoRoster)) {
            if (lockState == 0) {
                // restore back to autofocused mode
                activeView.unlockActiveVideo();
            }
            if (lockState == 2) {
                if (!participantRosters.containsKey(videoRoster.getRosterId())) {
                    // the spotlight roster left, switch anyway
                    activeView.disableSwitchBack();
                    switchToDefaultRoster();
                    lockState = 1;
                }
            } else {
                switchToDefaultRoster();
                lockState = 1;
            }
        }

        // Normal mode hides the strip at one roster or fewer; presenting mode hides it only when
        // empty, since there the strip is the only content.
        if (thumbsContainer.getRosterCount() <= 1 && mVideoMode != VideoMode.kAVVideoWindowModePresenting) {
            thumbsContainer.setVisibility(GONE);
        }

        if (thumbsContainer.getRosterCount() < 1 && mVideoMode == VideoMode.kAVVideoWindowModePresenting) {
            thumbsContainer.setVisibility(GONE);
        }

        // Runs last so the subscription matches whatever roster is now active.
        refreshActiveRoster();
    }

    @Override
    public void onSwitchBackToActiveSpeaker() {
        if (lockState == 0) {
            switchToDefaultRoster();
            lockState = 1;
        }
    }

    /**
     * Switch current active video to provided roster.
     *
     * @param roster target roster.
     */
    private void switchActiveVideo(VideoRoster roster) {
        // Callers may pass a null roster from pendingActiveRoster or the container's choice.
        if (roster == null) {
            return;
        }
        Log.d(TAG, "switchActiveVideo tap roster=" + roster.toString() + " mVideoWindowMode=" + mVideoMode);
        // Re-selecting the active roster is skipped so its HD subscription is not torn down and
        // rebuilt.
        if (!activeView.isActiveRoster(roster)) {
            setActiveVideo(roster);
        } else {
            Log.d(TAG, "switchActiveVideo Same roster, skip");
        }
    }

    /**
     * Prefers the last remembered speaker, otherwise whatever roster the thumbnail container
     * reports as active.
     */
    private void switchToDefaultRoster() {
        if (pendingActiveRoster != null) {
            switchActiveVideo(pendingActiveRoster);
        } else {
            switchActiveVideo(thumbsContainer.getActiveRoster());
        }
    }

    /**
     * Subscribes only when an active roster exists and no render view is attached, so repeated
     * calls do not subscribe twice; a roster without video only resets the surface flag.
     */
    private void requestActiveVideo() {
        MXVideoSurfaceContainerView activeSurface = activeView.getSurfaceContainer();
        VideoRoster activeRoster = activeView.getActiveRoster();

        if (activeRoster != null && activeSurface.getRenderView() == null) {
            if (activeRoster.hasVideo()) {
                activeView.setSurfaceMirror(true);
                Log.d(TAG, "requestActiveVideo, request new active view");
                requestSourceVideo(activeRoster, VideoTrack.Quality.HD, activeSurface);
                Log.d(TAG, "Request HD video");
            } else {
                activeView.setSurfaceMirror(false);
                Log.d(TAG, "requestActiveVideo, video isn't start for new active");
            }
        }
    }

    /**
     * Releases the active HD subscription only when a render view is attached; without one there
     * is nothing to unsubscribe.
     */
    private void unrequestActiveVideo() {
        VideoRoster activeRoster = activeView.getActiveRoster();
        if (activeRoster == null) {
            return;
        }
        MXVideoSurfaceContainerView activeSurface = activeView.getSurfaceContainer();
        RenderViewGroup renderViewGroup = activeSurface.getRenderView();
        if (renderViewGroup != null) {
            Log.d(TAG, "unrequestActiveVideo already have render, unrquest it");
            unRequestSourceVideo(activeRoster, activeSurface);
        }
    }

    /**
     * The old subscription is released first because unrequestActiveVideo reads the current active
     * roster; setting the new roster first would unsubscribe the new roster's track from the old
     * render view. Then the old roster is deselected, both thumbnails are refreshed and the new
     * roster's HD video is requested.
     */
    private void setActiveVideo(VideoRoster roster) {
        unrequestActiveVideo();

        VideoRoster oldRoster = activeView.getActiveRoster();
        activeView.setActiveRoster(roster);

        if (oldRoster != null) {
            oldRoster.setSelected(false);
        }

        thumbsContainer.refreshRoster(oldRoster);
        thumbsContainer.refreshRoster(roster);
        activeView.setSurfaceMirror(false);
        requestActiveVideo();
    }

    /**
     * Resolves the speaker's roster: a video roster if known, else for a null track a joined
     * participant without video, else a wrapper built from the track that is not stored; an
     * unknown id with a null track is ignored.
     */
    @Override
    public void onActiveSpeakerTrackChanged(VideoService session, VideoTrack track, String rosterID) {
        Log.d(TAG, "onActiveSpeakerTrackChanged, rosterID=" + rosterID);
        VideoRoster videoRoster = null;
        if (!videoRosters.containsKey(rosterID)) {
            if (track == null) {              
                if(participantRosters.containsKey(rosterID)){
                    videoRoster = participantRosters.get(rosterID);
                } else {
                    Log.w(TAG, "onActiveSpeakerTrackChanged, does not contain this video roster");
                    return;
                }
            } else {
                SessionRoster videoParticipant = (SessionRoster) track.getParticipant();
                videoRoster = new VideoRoster(videoParticipant);
            }
            
        } else {
            videoRoster = videoRosters.get(rosterID);
        }
        handleActiveSpeaker(videoRoster);
    }

    /**
     * Inflates the themed layout, wires the active view and strip, then seeds rosters from the
     * participants already joined.
     */
    private void initView(Context context) {
        int themeRes = ThemeManager.getInstance().getThemeResId(context);
        Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
        LayoutInflater inflater =  LayoutInflater.from(new ContextThemeWrapper(context, themeRes));
        inflater.inflate(LayoutRes.video_main_view, this);
        super.setBackgroundColor(0xFF000000);
        // Runs before thumbsContainer is assigned, so its is1On1Mode call returns false;
        // addJoinedParticipant below sets the real mode.
        initActiveView();
        thumbsContainer = (MXVideoThumbsContainerView) super.findViewById(ViewIds2.video_thumbs_container);
        thumbsContainer.setVideoWindowMode(mVideoMode);
        thumbsContainer.setOnItemChangedListener(this);
        // The strip starts hidden; addJoinedParticipant shows it once more than one participant
        // has joined.
        thumbsContainer.setVisibility(GONE);
        thumbsContainer.setActiveView(activeView);

        for (Participant participant : MeetManager.getInstance().getParticipants()) {
            SessionRoster rosterData = (SessionRoster)participant;
            if (rosterData.getInviteState() == SessionRoster.InviteResponse.JOINED) {
                addJoinedParticipant(rosterData);
            }
        }

        // Plain sentinel assignment: initialized is set to 0 after setup and is read by no member
        // of this class, so it changes no behavior here.
        initialized = 0;
    }

    /**
     * Each subscription gets its own RenderViewGroup, attached before subscribing; if no track is
     * found nothing is attached, so the surface keeps a null render view and a later request can
     * retry.
     */
    private void requestSourceVideo(VideoRoster roster, VideoTrack.Quality qualityType, MXVideoSurfaceContainerView surfaceContainer) {
        VideoTrack track = getVideoTrack(roster);
        if (track != null) {
            RenderViewGroup renderViewGroup = new RenderViewGroup(getContext());
            surfaceContainer.setRenderView(renderViewGroup);
            track.subscribe(renderViewGroup, qualityType);
            surfaceContainer.showRenderView();
            Log.d(TAG, "requestSourceVideo, rosterID=" + roster.getRosterId() + " name=" + roster.getName());
        }
    }

    /**
     * The render view is cleared even when the track is no longer found, so the container does not
     * keep a view for a vanished track.
     */
    private void unRequestSourceVideo(VideoRoster roster,
                                     MXVideoSurfaceContainerView surfaceContainer) {
        VideoTrack track = getVideoTrack(roster);
        if (track != null) {
            track.unsubscribe(surfaceContainer.getRenderView());
            Log.d(TAG, "unRequestSourceVideo, rosterID=" + roster.getRosterId() + " name=" + roster.getName());
        }
        surfaceContainer.clearRenderView();
    }

    /**
     * A null roster only releases a spotlight lock; a non-null roster overrides any tap lock,
     * enables switch-back and sets lockState to 2 before switching to it.
     */
    private void setSpotlightRoster(final VideoRoster roster) {

        if (roster == null) {
            if (lockState == 2) {
                activeView.disableSwitchBack();
                lockState = 1;
                Log.d(TAG, "OnSetSpotlightRoster unlock spotlightroster");
            }
        } else {
            if (lockState == 0) {
                activeView.unlockActiveVideo();
            }
            activeView.enableSwitchBack();
            lockState = 2;
            switchActiveVideo(roster);
            Log.d(TAG, "OnSetSpotlightRoster spotlightroster and roster is " + roster.toString());
        }
    }

    /**
     * Presenting hides the active view, makes the background transparent, drops the HD
     * subscription and shows the strip only with at least one roster. Normal shows the active view
     * from one roster and the strip from two, then resubscribes HD.
     */
    public void setVideoWindowMode(VideoMode mode) {
        mVideoMode = mode;
        thumbsContainer.setVideoWindowMode(mode);

        switch (mVideoMode) {
            case kAVVideoWindowModePresenting: {
                activeView.setVisibility(View.GONE);
                super.setBackgroundColor(0x00000000);
                unrequestActiveVideo();

                if (thumbsContainer.getRosterCount() > 0 && thumbsContainer.getVisibility() != VISIBLE) {
                    thumbsContainer.setVisibility(VISIBLE);
                }
                if (thumbsContainer.getRosterCount() == 0 && thumbsContainer.getVisibility() == VISIBLE) {
                    thumbsContainer.setVisibility(GONE);
                }

            }
            break;
            case kAVVideoWindowModeNormal: {
                if (thumbsContainer.getRosterCount() > 0) {
                    activeView.setVisibility(View.VISIBLE);
                }
                if (thumbsContainer.getRosterCount() > 1 && thumbsContainer.getVisibility() != VISIBLE) {
                    thumbsContainer.setVisibility(VISIBLE);
                }
                if (thumbsContainer.getRosterCount() < 2 && thumbsContainer.getVisibility() == VISIBLE) {
                    thumbsContainer.setVisibility(GONE);
                }

                requestActiveVideo();
                super.setBackgroundColor(0xFF000000);
            }
            break;
        }
    }

    /**
     * With no active roster, takes the container's choice. With the local user active, more than
     * one participant and no lock, switches away from self. Otherwise compares render state with
     * hasVideo: an active roster whose video just started has no render view, so false differs
     * from true and setActiveVideo resubscribes it.
     */
    private void refreshActiveRoster() {
        VideoRoster roster = activeView.getActiveRoster();
        if (roster == null) {
            setActiveVideo(thumbsContainer.getActiveRoster());
        } else {
            
            if (roster.isSelf() && participantRosters.size() > 1 && lockState == 1) {
                setActiveVideo(thumbsContainer.getActiveRoster());
                return;
            }
            
            boolean videoReady = activeView.getSurfaceContainer().getRenderView() == null ? false : true;            
            if (videoReady != roster.hasVideo()) {
                setActiveVideo(activeView.getActiveRoster());
            }
        }
    }

    /**
     * Scans the service's tracks for the first one whose participant has this roster id; returns
     * null when video is not joined, the collection is null, or nothing matches.
     */
    private VideoTrack getVideoTrack(VideoRoster roster) {
        VideoTrack result = null;
        VideoSession videoSession = MeetManager.getInstance().getVideoManager();
        if (videoSession == null) {
            Log.e(TAG, "Video not joined, get video track failed!");
            return null;
        }
        if (MeetManager.getInstance().getVideoManager() != null) {
            Collection<VideoTrack> set = MeetManager.getInstance().getVideoManager().getVideoTracks();
            if (set == null) {
                return null;
            }
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                VideoTrack track = (VideoTrack) iterator.next();
                if (track.getParticipant().getRosterId().equals(roster.getRosterId())) {
                    result = track;
                    break;
                }
            }
        }
        if (result == null) {
            Log.w(TAG, "getVideoTrack, can not get the video track!");
        }

        return result;
    }

    @Override
    public void onVideoLayoutChanged(VideoService session) {
        MeetManager.getInstance().refreshVideoLayout();
    }

    /**
     * Block changes are applied only to rosters that already have a video track.
     */
    @Override
    public void onVideoBlockStatusChanged(VideoService session, VideoTrack track, boolean block) {
        SessionRoster videoParticipant = (SessionRoster) track.getParticipant();
        Log.d(TAG, "onVideoBlockStatusChanged, rosterID=" + videoParticipant.getRosterId() + " isBlocked=" + block + " name=" + videoParticipant.getSortKey());
        if (!videoRosters.containsKey(videoParticipant.getRosterId())) {
            Log.w(TAG, "onVideoBlockStatusChanged, does not contain this video roster");
            return;
        }
        VideoRoster roster = videoRosters.get(videoParticipant.getRosterId());
        if (roster != null) {
            setRosterVideo(roster, block);
        }
    }

    /**
     * Updates the roster's ready state and passes the new size to the active view when it is
     * showing this roster, and always to its thumbnail.
     */
    @Override
    public void onVideoDimensionChanged(VideoService session, VideoTrack track, VideoTrack.Dimension dimension) {
        SessionRoster videoParticipant = (SessionRoster) track.getParticipant();
        Log.d(TAG, "onVideoDimensionChanged, rosterID=" + videoParticipant.getRosterId()
                + " width=" + dimension.width
                + " height=" + dimension.height
                + " name=" + videoParticipant.getSortKey());
        if (!videoRosters.containsKey(videoParticipant.getRosterId())) {
            Log.w(TAG, "onVideoDimensionChanged, does not contain this video roster");
            return;
        }

        VideoRoster roster = videoRosters.get(videoParticipant.getRosterId());
        if (roster != null) {
            roster.setTrackReady(track.isReady());
            if (activeView.isActiveRoster(roster)) {
                activeView.onVideoSizeChanged(dimension.width, dimension.height);
            }

            thumbsContainer.updateRosterSize(roster, dimension.width, dimension.height);
        }
    }

    @Override
    public void onSessionError(VideoService session, SessionError error) {
        MeetManager.getInstance().reportVideoError(error);
    }

    /**
     * A copy with video off is passed to removeVideoRoster, so the stored roster itself is not
     * changed before its map entry is removed.
     */
    @Override
    public void onVideoTrackRemoved(VideoService session, VideoTrack track) {
        SessionRoster videoParticipant = (SessionRoster) track.getParticipant();
        String rosterId = videoParticipant.getRosterId();
        Log.d(TAG, "onVideoTrackRemoved, rosterID=" + rosterId + " name=" + videoParticipant.getSortKey());
        if (!videoRosters.containsKey(videoParticipant.getRosterId())) {
            Log.w(TAG, "onVideoTrackRemoved, does not contain this video roster");
            return;
        }

        VideoRoster roster = videoRosters.get(rosterId);

        if (roster != null) {
            VideoRoster oldRoster = new VideoRoster(roster);
            oldRoster.setVideoOn(false);
            removeVideoRoster(oldRoster);
            videoRosters.remove(rosterId);
        }
    }

    @Override
    public void onPresenterChanged() {
        // if you are the presenter, get out of spotlight mode
        if (lockState == 2 && MeetManager.getInstance().getCurrentUser().isPresenter()) {
            // Asks the service to clear the spotlight; the local lock is released only when that
            // call completes.
            setSpotlightVideoTrack(null, false);
        }
    }

    @Override
    public void onVideoSessionClosed(VideoService session) {

    }

    /**
     * A null track clears the spotlight; a track for an id without a video roster is ignored
     * entirely, leaving the lock state as it was.
     */
    @Override
    public void onSpotlightTrackChanged(VideoService session, VideoTrack track) {
        SessionRoster videoParticipant = null;

        if (track != null) {
            videoParticipant = (SessionRoster) track.getParticipant();
        }
        Log.d(TAG, "onSpotlightTrackChanged, rosterID=" + (videoParticipant == null ? "null" : videoParticipant.getRosterId())
                + " name=" + (videoParticipant == null ? "null" : videoParticipant.getSortKey()));
        VideoRoster spotlightRoster = null;
        if (videoParticipant != null) {
            if (!videoRosters.containsKey(videoParticipant.getRosterId())) {
                Log.w(TAG, "onSpotlightTrackChanged, does not contain this video roster");
                return;
            }

            spotlightRoster = videoRosters.get(videoParticipant.getRosterId());
        }

        setSpotlightRoster(spotlightRoster);

        if (null != thumbsContainer) {
            thumbsContainer.setSpotlight(spotlightRoster);
        }
    }


    /**
     * Local state changes only in onCompleted, after the service accepts the request; on error
     * nothing changes except the log entry.
     */
    @Override
    public void setSpotlightVideoTrack(final VideoRoster videoRoster, final boolean isSpotlight) {
        MeetManager.getInstance().getVideoManager().setSpotlightTrack(isSpotlight ? getVideoTrack(videoRoster) : null, new com.belrazo.meetsdk.ApiCallback<Void>() {
            @Override
            public void onError(SessionError error) {
                Log.e(TAG, "setSpotlightVideoTrack errorCode={}", error.getErrorCode());
            }

            @Override
            public void onCompleted(Void aVoid) {
                setSpotlightRoster(isSpotlight ? videoRoster : null);
                if (thumbsContainer != null)
                    thumbsContainer.setSpotlight(
                            isSpotlight ? videoRoster : null);
            }
        });
    }

    /**
     * Runs when a thumbnail becomes visible: for a roster with video it releases any render view
     * left from the previous roster, subscribes in low quality and puts the surface on top in
     * z-order; without video it releases any render view and clears the blocked flag.
     */
    @Override
    public void onItemDisplay(ParcelWrapper item) {
        if (item == null) {
            return;
        }
        RenderViewGroup renderView = item.getSurfaceContainer().getRenderView();
        VideoRoster roster = item.getRoster();
        VideoRoster lastRoster = item.getLastRoster();
        Log.d(TAG, "onItemDisplay renderView=" + renderView);
        if (roster != null) {
            if (roster.hasVideo()) {
                if (renderView != null && lastRoster != null) {
                    Log.d(TAG, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                    unRequestSourceVideo(lastRoster, item.getSurfaceContainer());
                    item.clearRenderView();
                }

                if (item.getSurfaceContainer().getRenderView() == null) {
                    Log.d(TAG, "onItemDisplay, need request video,rosterId=" + roster.getRosterId());
                    requestSourceVideo(roster, VideoTrack.Quality.Low, item.getSurfaceContainer());
                    item.getSurfaceContainer().setZOrderOnTop(true);
                }

                item.setBlocked(roster.isBlocked());
            } else {
                if (renderView != null) {
                    Log.d(TAG, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                    unRequestSourceVideo(lastRoster != null ? lastRoster : roster, item.getSurfaceContainer());
                }
                item.setBlocked(false);
            }
        }
    }

    /**
     * Releases a hidden thumbnail's low-quality subscription; items without a render view or
     * roster id are left untouched.
     */
    @Override
    public void onItemHidden(ParcelWrapper item) {
        Log.d(TAG, "onItemHidden item=" + item);
        if (item == null) {
            return;
        }

        RenderViewGroup renderHandle = item.getSurfaceContainer().getRenderView();
        if (renderHandle == null) {
            Log.w(TAG, "onItemHidden No render");
            return;
        }

        VideoRoster roster = item.getRoster();
        Log.d(TAG, "onItemHidden renderHandle=" + renderHandle + " roster=" + roster);
        if (roster != null && roster.getRosterId() != null) {
            Log.d(TAG, "onItemHidden unrequest sourceVideo");
            unRequestSourceVideo(roster, item.getSurfaceContainer());
        }
        Log.d(TAG, "onItemHidden end");
    }

    /**
     * The active view starts hidden and is shown once a video roster arrives or normal mode is set
     * with rosters present.
     */
    private void initActiveView() {
        activeView = (MXVideoActiveView) super.findViewById(ViewIds2.video_active_view);
        activeView.setSwitchBackToActiveSpeakerListener(this);
        activeView.setVisibility(View.GONE);
        activeView.set1On1Mode(is1On1Mode());
        requestLayout();
    }

    /**
     * Returns false until the thumbnail container has been looked up.
     */
    private boolean is1On1Mode() {
        if (null == thumbsContainer) {
            return false;
        }
        return thumbsContainer.is1On1Mode();
    }

    /**
     * A tapped thumbnail without video is ignored unless in one-on-one mode, and any tap is
     * ignored under a spotlight; in normal mode the tap switches the active video and sets the tap
     * lock, while presenting mode changes nothing.
     */
    @Override
    public void onItemChanged(VideoRoster item) {
        if (!item.hasVideo() && !is1On1Mode()) {
            return;
        }
        if (lockState == 2) {
            // if we're in spotlight mode, do nothing.
            return;
        }
        if (mVideoMode != VideoMode.kAVVideoWindowModePresenting) {
            switchActiveVideo(item);
            if (null != activeView) {
                activeView.lockActiveVideo();
            }
            lockState = 0;

        }
    }

    /**
     * Normal mode measures like a FrameLayout; presenting mode sizes itself to the strip's
     * computed width and expected height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mVideoMode == VideoMode.kAVVideoWindowModeNormal) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int height = thumbsContainer.getExpectedHeight();
            setMeasuredDimension(thumbsContainer.calculateWidth(w), height);
            thumbsContainer.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The active view always fills the whole view. The strip is centered when expanded with a
     * nonzero width, or in presenting mode; otherwise it is right-aligned. For width 1080, strip
     * width 600, height 1920, strip height 200 and margin 20, the centered strip spans 240 to 840
     * across and 1700 to 1900 down.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d(TAG, "onLayout changed=" + changed + " left=" + l + " top=" + t + " right=" + r + " bottom=" + b);
        int width = r - l;
        int thumbsWidth = thumbsContainer.calculateWidth(width);
        if (activeView != null) {
            activeView.layout(0, 0, width, b - t);
        }
        int thumbsHeight = thumbsContainer.getExpectedHeight();

        if( (thumbsWidth != 0 && thumbsContainer.getViewMode() == MXVideoThumbsContainerView.ViewMode.EXPAND_MODE) || mVideoMode == VideoMode.kAVVideoWindowModePresenting) {
            int left = (width - thumbsWidth) / 2;
            int thumbsBottom = mVideoMode == VideoMode.kAVVideoWindowModePresenting ? 0 : thumbsBottomMargin;
            thumbsContainer.layout(left, (b - t) - thumbsHeight - thumbsBottom, left + thumbsWidth, (b - t) - thumbsBottom);
        } else {
            thumbsContainer.layout(width - thumbsWidth, (b - t) - thumbsHeight - thumbsBottomMargin, width,
                    (b - t) - thumbsBottomMargin);
        }
    }

    public void setDeviceRotation(int deviceRotation) {
        this.deviceRotation = deviceRotation;
    }

    /**
     * Detaches from the previous parent if still its child, then attaches to the new one; a
     * non-null argument must be a ViewGroup or the cast throws ClassCastException. Attaching
     * resubscribes HD and applies the mode's strip visibility rule; a null owner drops the HD
     * subscription and hides both views.
     */
    public void setOwnerView(Object ownerView) {
        Log.d(TAG, "setOwnerView ownerView=" + ownerView + " mywidth=" + getWidth() + " mOwnerView=" + this.ownerView);
        if (this.ownerView != null) {
            if (this.ownerView.indexOfChild(this) != -1) {
                this.ownerView.removeView(this);
                Log.d(TAG, "setOwnerView, remove from OwnerView, mOwnerView childCnt=" + this.ownerView.getChildCount());
            }
            this.ownerView = null;
        }

        this.ownerView = (ViewGroup) ownerView;
        if (this.ownerView != null) {
            this.ownerView.addView(this);
            Log.d(TAG, "setOwnerView, is attached to ownerView this. thisVisibity=" + this.getVisibility() + " thumbsViewVisibility=" + thumbsContainer.getVisibility());
            if (activeView != null) {
                requestActiveVideo();
            }
            if( mVideoMode == VideoMode.kAVVideoWindowModePresenting ) {
                if (thumbsContainer.getRosterCount() > 0 && thumbsContainer.getVisibility() != View.VISIBLE) {
                    thumbsContainer.setVisibility(View.VISIBLE);
                }
            } else if( mVideoMode == VideoMode.kAVVideoWindowModeNormal ) {
                if (thumbsContainer.getRosterCount() > 1 && thumbsContainer.getVisibility() != View.VISIBLE) {
                    thumbsContainer.setVisibility(View.VISIBLE);
                }
            }


        } else {
            Log.w(TAG, "setOwnerView ownerView is null now!");
            if (activeView != null) {
                unrequestActiveVideo();
                activeView.setVisibility(GONE);
            }
            if (thumbsContainer != null) {
                thumbsContainer.setVisibility(GONE);
            }
        }
    }

    /**
     * Returns null before the thumbnail container exists.
     */
    public MXVideoThumbsContainerView.ViewMode getViewMode() {
        return null == thumbsContainer ? null : thumbsContainer.getViewMode();
    }

    /**
     * Ignored before the thumbnail container exists.
     */
    public void setViewMode(MXVideoThumbsContainerView.ViewMode viewMode) {
        if( thumbsContainer != null ) {
            thumbsContainer.setViewMode(viewMode);
        }
    }

    /**
     * Only joined participants are added; the visibility check below runs for every call, showing
     * the strip once more than one participant is recorded.
     */
    public void addJoinedParticipant(SessionRoster participant) {
        if (participant.getInviteState() == SessionRoster.InviteResponse.JOINED) {
            VideoRoster roster = new VideoRoster(participant);
            participantRosters.put(participant.getRosterId(), roster);
            thumbsContainer.addRoster(roster);
            thumbsContainer.notifyDataChanged();
            activeView.set1On1Mode(is1On1Mode());
            refreshActiveRoster();
        }
        if (participantRosters.size() > 1 && thumbsContainer.getVisibility() != View.VISIBLE) {
            thumbsContainer.setVisibility(View.VISIBLE);
        }
    }
}
