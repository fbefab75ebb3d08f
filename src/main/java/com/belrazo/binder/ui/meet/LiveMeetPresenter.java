/*
 * Presents a live meeting screen: it passes user actions from a MeetControlsView to the
 * MeetManager singleton, to an optional Call and to binder services, and sends results back to the
 * view through async callbacks. The lifecycle has a required order. onCreate registers on the
 * event bus and builds the BinderController and the import task, and it must run before
 * onViewCreate, which uses that controller without a check. onViewCreate attaches the view and
 * copies the current meet state into it, onViewDestroy drops the view, and cleanup unregisters and
 * releases the controller. Async callbacks that touch the view first check it for null, and bus
 * subscribers turn numeric event codes into view updates.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import core.AppContext;

import audio.AudioPlayer;

import bus.EventDispatcher;
import org.greenrobot.eventbus.Subscribe;

import app.interactor.Callback2;

import app.call3.CallManager;

import call.CallConnection;
import app.api.CallParticipant;
import app.session.CallSession;

import audio.AudioCall;
import app.call.PeerCallSession;

import chat.ChatClientInternal;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.meetsdk.IRtcAudio;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetNote;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import contact.ContactInfo;

import app.workspace.MepCoreManager;

import app.event.BusEvent;
import event.UiEvent;

import app.res.FeatureFlags;
import meetconfig.MeetAnalytics;

import file.browser.AttachmentHelper;
import files.BinderFileProvider;

import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderController;
import interactor.BinderEventDefaults;
import app.interactor.BinderFolderService;
import app.interactor.BinderRepository;
import app.interactor.FileImportInteractorImpl;
import app.interactor.FileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;

import invite.InviteRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import video.VideoLayout;

import app.meet.MeetInfo;

import meetstate.MeetState;

import app.model2.Agent;
import model.AgentFile;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Folder;
import app.model2.GroupMember;
import app.model2.KeyValueItem;
import app.model2.SessionRoster;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserTeam;

import org.greenrobot.eventbus.ThreadMode;

import parcel.ParcelUtil;

import call.CallState;
import call.CallRecord;

import peer.Peer;

import app.peers.PeerManager;
import reconnect.ReconnectEvents;

import res.Strings;

import search.UserSearch;

import callapi.Call;

import share.ShareContent;

import text.StringChecks;

import app.callbacks.BinderResult;

import app.util.StringUtils;
import app.core.UserModel;

import utils.BinderLoader;
import app.util2.DisplayNameUtils;
import app.util2.UserCapUtil;
import app.util2.TempFiles;

/**
 * Implements MeetView for a MeetControlsView, serves as the BinderFileProvider passed to
 * AttachmentHelper in listFilesFor, and receives member data callbacks that keep the teams list
 * current while teams are supported.
 */
public class LiveMeetPresenter implements
		MeetView<MeetControlsView>, BinderFileProvider, BinderRepository.MembersDataListener {

	private static final String TAG = "LiveMeetPresenter";

	/**
	 * Attached view. It is null before onViewCreate and after onViewDestroy, so every async result
	 * checks it before use.
	 */
	private MeetControlsView view;
	/**
	 * Optional call. It is null when the no-argument constructor is used; endCall, sendDtmf and
	 * the peer-info helpers then do nothing, and leaveMeet ends the meeting directly instead.
	 */
	private final Call callSession;
	/**
	 * Created in onCreate, then released and set to null in cleanup. onViewCreate dereferences it
	 * without a check, so onCreate has to come first.
	 */
	private BinderController teamManager;
	/**
	 * Collects the non-empty user IDs from every inviteContacts call. This class only appends to
	 * it and never removes entries.
	 */
	private List<String> contactIds = new ArrayList<>();

	/**
	 * Set in onCreate. Session event 1030 reads it so that video is not joined while the app is in
	 * the background.
	 */
	private Foreground foreground;
	/**
	 * Import interactor that onCreate binds to the meet binder, but only when a binder already
	 * exists at that point.
	 */
	private FileInteractor binderShareTask;
	/**
	 * Team member list returned by getParticipants. subscribeTeams clears and refills it, and
	 * onMembersLoaded and onMembersRemovedData also change it, so its contents depend on the order
	 * in which those callbacks arrive.
	 */
	private List<BoardUser> teams = new ArrayList<>();
	/**
	 * Taken once from the current user's team support in onCreate. It decides whether onViewCreate
	 * registers this presenter for member data and whether up-to-date changes refetch the teams.
	 */
	private boolean teamsSubscribed = false;

	/**
	 * One listener instance is shared by every add and remove call. Because the same object is
	 * used each time, cleanup and audio event 1795 remove exactly what onViewCreate or event 1794
	 * added. It only forwards control visibility to the attached view.
	 */
	private final AudioPlayer.Listener audioListener = new AudioPlayer.Listener() {
		@Override
		public void onControlsVisibilityChanged(boolean visible, boolean force, boolean menu) {
			if (view != null) {
				view.setControlsVisible(visible, force, menu);
			}
		}
	};

	/**
	 * Creates a presenter without a call session.
	 */
	public LiveMeetPresenter() {
		// Delegates with a null session, so the presenter runs in meet-only mode with no call
		// features.
		this(null);
	}

	/**
	 * Creates a presenter bound to a call session.
	 *
	 * @param session The call session
	 */
	public LiveMeetPresenter(Call session) {
		callSession = session;
	}

	@Override
	public List<BoardUser> getParticipants() {
		// Returns the live field rather than a copy, so callers see later fetches and member
		// changes.
		return teams;
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public void onViewCreate(MeetControlsView newView) {
		// The view is stored first because the peer-info helpers called below write into it
		// without their own null check.
		this.view = newView;
		Log.i(TAG, "onViewCreate()");
		// Only the two known call kinds get peer info and the permission dialog. A null
		// callSession fails both instanceof tests, so getState is never called on null here.
		boolean isMxAudio = isMxAudioCall();
		boolean isPbx = isPbxCall();
		if (isMxAudio || isPbx) {
			// Show peer information
			if (isMxAudio) {
				showPeerInfoForMxAudio();
			} else if (isPbx) {
				showPeerInfoForPbx();
			}

			view.showPermissionDialog(callSession.getState());
		}
		MeetManager manager = MeetManager.getInstance();
		// While a meet runs, the view is filled from MeetManager's current state. Otherwise only
		// the mute-all dialog is shown, and the binder listener setup below still runs.
		if (MeetManager.isInProgress()) {
			String meetName = manager.getMeetName();
			view.setStatusText(meetName);
			MeetSession.RecordingState recordingState = manager.getRecordingState();
			view.setRecordingState(recordingState);
			boolean audioJoined = isAudioJoined();
			// Chat is enabled only once the user has joined audio.
			view.setChatEnabled(audioJoined);
			SessionRoster self = this.getMeetUser();
			// The local user's roster entry is removed from the participant list the view shows.
			view.removeParticipant(self);
			// A failing badge update is only printed, so the remaining setup steps still run.
			try {
				view.setChatBadge(manager.getUnreadCount());
			} catch (MeetControlsView.ChatBadgeException e) {
				e.printStackTrace();
			}
			Board binderObject = manager.getBinder();
			// The org ID is set only when both the binder and its owner exist.
			if (binderObject != null && binderObject.getOwner() != null) {
				view.setOrgId(binderObject.getOwner().getOrgId());
			}
			String hostName = MeetManager.getInstance().getHostName();
			view.setHostName(hostName);
			view.setVideoEnabled(canEnableVideo());
			view.setHandRaised(false);
			// The checks run in order: video on, then audio on, then muted. Only the first one
			// that matches acts, so an unmuted user with neither video nor audio on skips all
			// three.
			if (isVideoOn()) {
				// With video on and the meet not active, an unloaded roster is shown at once if
				// one already exists and is loaded otherwise. An active meet only marks the hand
				// as raised.
				if (!isMeetActive()) {
					if (!manager.isRosterLoaded()) {
						if (manager.getRoster() != null) {
							view.showRoster();
						} else {
							manager.loadRoster(new MeetCallback<Void>() {
								@Override
								public void onFailed(MeetError error) {
									if (view == null) {
										return;
									}
									// Only error code 520 produces a toast. Other load failures
									// are silent, and a successful load does nothing here.
									if (520 == error.getErrorCode()) {
										view.showToast(AppContext.getString(Strings.meet_failed_trigger_recording));
									}
								}

								@Override
								public void onCompleted(Void info) {

								}
							});
						}
					}
				} else {
					view.setHandRaised(true);
				}
			} else if (isAudioOn()) {
				Log.d(TAG, "onViewCreate fileSharing is started, join it");
				// Joining the file share is async. The camera prompt and the hand state are
				// applied only if the view still exists when it completes.
				manager.joinFileShare(new MeetCallback<Void>() {
					@Override
					public void onFailed(MeetError error) {
					}

					@Override
					public void onCompleted(Void info) {
						if (view == null) {
							return;
						}
						view.showCameraPrompt();
						view.setHandRaised(isMeetActive());
					}
				});
			} else if (isMuted()) {
				// When muted, an existing shared file brings up the end-meet dialog. Without one,
				// a file share is started with no callback.
				if (manager.getShareFile() != null) {
					view.showEndMeetDialog();
				} else {
					manager.startFileShare(null);
				}
			}
			// The audio player starts and gets the listener here only if the local user has
			// already joined audio. Otherwise audio event 1794 does the same later.
			if (manager.getMeetUser() != null && manager.getMeetUser().hasJoinedAudio()) {
				final AudioPlayer player = manager.getAudioPlayer();
				if (player != null) {
					player.addListener(audioListener);
					player.start();
				}
			}
		} else {
			view.showMuteAllDialog();
		}

		// A new listener is created on each onViewCreate and added to teamManager. Every callback
		// except onUpToDateChanged forwards unchanged to BinderEventDefaults.
		final BinderRepository.BinderEventListener mBinderEventListener = new BinderRepository.BinderEventListener() {
			@Override
			public void onUpdated() {
				BinderEventDefaults.onUpdated(this);
			}

			@Override
			public void onUpdateFailed(final int errorCode, final String errorMsg) {
				BinderEventDefaults.onUpdateFailed(this, errorCode, errorMsg);
			}

			@Override
			public void onUpToDate() {
				BinderEventDefaults.onUpToDate(this);
			}

			@Override
			public void onUpToDateChanged(boolean upToDate) {
				// Teams are refetched on up-to-date changes only when team support was on at
				// onCreate.
				if (teamsSubscribed)
					subscribeTeams();
			}

			@Override
			public void onErrorReceived(int errorCode, String errorMsg) {
				BinderEventDefaults.onErrorReceived(this, errorCode, errorMsg);
			}

			@Override
			public void onRoutingUpdated() {
				BinderEventDefaults.onRoutingUpdated(this);
			}

			@Override
			public void onMembersUpdated(List joined) {
				BinderEventDefaults.onMembersUpdated(this, joined);
			}

			@Override
			public void onMembersAdded(List joined) {
				BinderEventDefaults.onMembersAdded(this, joined);
			}

			@Override
			public void onMembersRemoved(List left) {
				BinderEventDefaults.onMembersRemoved(this, left);
			}

			@Override
			public void onMemberChanged(BinderRepository.BinderMember member) {
				BinderEventDefaults.onMemberChanged(this, member);
			}

			@Override
			public void onTyping(BoardUser member, long timestamp) {
				BinderEventDefaults.onTyping(this, member, timestamp);
			}

			@Override
			public void onFailed(int errorCode, String errorMsg) {
				BinderEventDefaults.onFailed(this, errorCode, errorMsg);
			}

			@Override
			public void onStatusChanged(int status) {
				BinderEventDefaults.onStatusChanged(this, status);
			}

			@Override
			public void onDeleted() {
				BinderEventDefaults.onDeleted(this);
			}

			@Override
			public void onCleared() {
				BinderEventDefaults.onCleared(this);
			}

			@Override
			public void onThumbnailUpdated() {
				BinderEventDefaults.onThumbnailUpdated(this);
			}

			@Override
			public void onRsvpUpdated() {
				BinderEventDefaults.onRsvpUpdated(this);
			}
		};

		teamManager.addBinderListener(mBinderEventListener);
		if (teamsSubscribed) {
			// Member data callbacks such as onMembersLoaded reach this presenter only when teams
			// are supported.
			teamManager.registerDataListener(this);
		}
		Board binder = MeetManager.getInstance().getBinder();
		if (binder != null) {
			// Both outcomes of the summary fetch are ignored. Without a meet binder only an error
			// is logged.
			teamManager.fetchBinderSummary(binder.getBoardId(), new ResultCallback<BinderResult>() {
				@Override
				public void onFailure(int errCode, String errMsg) {
				}

				@Override
				public void onSuccess(BinderResult info) {

				}
			});
		} else {
			Log.e(TAG, "onViewCreate binder object is null");
		}
	}

	private void subscribeTeams() {
		// The list is cleared before the async fetch, so it stays empty until onSuccess adds the
		// result. A failed fetch or a null result leaves it empty.
		teams.clear();
		teamManager.fetchTeams(new ResultCallback<List<BoardUser>>() {
			@Override
			public void onFailure(int errCode, String errMsg) {
			}

			@Override
			public void onSuccess(List<BoardUser> info) {
				Log.d(TAG, "subscribeTeams teams = {}", info);
				if (info != null) {
					teams.addAll(info);
				}
			}
		});
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public void onViewDestroy() {
		Log.i(TAG, "onViewDestroy()");
		// Only the view is dropped. The bus registration and teamManager stay until cleanup.
		this.view = null;
	}

	@Override
	public void onCreate(Void data) {
		// Registering delivers any pending sticky UiEvent at once. Its handler only touches view,
		// which may still be null at this point.
		EventBusUtils.register(this);

		foreground = Foreground.getInstance();
		// Initialize task
		binderShareTask = new FileImportInteractorImpl();
		// The import task gets a binder only if one exists now; a binder that appears later is not
		// picked up here.
		if (MeetManager.getInstance().getBinder() != null) {
			binderShareTask.setBinder(MeetManager.getInstance().getBinder());
		} else {
			Log.e(TAG, "binderObject is null!");
		}
		// Read once, so later changes to team support are not seen by this presenter.
		teamsSubscribed = MyProfileInteractorImpl.getInstance().getCurrentUser().isTeamSupported();
		teamManager = new BinderController();
	}

	@Override
	public void cleanup() {
		Log.i(TAG, "cleanup: ");
		// The sticky UiEvent is removed so that the next subscriber that registers does not
		// receive it again.
		EventDispatcher.getDefault().removeStickyEvent(UiEvent.class);
		EventBusUtils.unregister(this);
		AudioPlayer player = MeetManager.getInstance().getAudioPlayer();
		if (player != null) {
			// Removes the same listener instance that onViewCreate or event 1794 added.
			player.removeListener(audioListener);
		}
		if (teamManager != null) {
			// The controller is set to null after release, so a second cleanup skips the release.
			teamManager.release();
			teamManager = null;
		}
	}

	@Override
	public boolean canEnableVideo() {
		final MepCoreManager mepCoreManager = MepCoreManager.getInstance();
		// Video can be enabled when any one of three capabilities holds: recording allowed with
		// telephony on, VoIP allowed and enabled, or the audio feature flag. In addition the user
		// must have joined audio or the meet must be active. Example: VoIP allowed and enabled,
		// but audio not joined and the meet inactive, gives false.
		boolean recordingSupport = mepCoreManager.getAclManager().isRecordingAllowed() && FeatureFlags.isTelephonyEnabled();
		boolean voipSupport = mepCoreManager.getAclManager().isVoipAllowed() && FeatureFlags.isVoipEnabled();
		boolean mepSupport = FeatureFlags.isAudioFeatureEnabled();

		return (recordingSupport || voipSupport || mepSupport) && (MeetManager.getInstance().isAudioJoinedState() || isMeetActive());
	}

	@Override
	public boolean isVideoSupported() {
		// With no ACL manager, video counts as allowed by default.
		boolean screenShareEnabled = true;
		if (MepCoreManager.getInstance().getAclManager() != null) {
			screenShareEnabled = MepCoreManager.getInstance().getAclManager().isVideoAllowed();
		}
		boolean disableVideoTagValue = false;
		Board binder = MeetManager.getInstance().getBinder();
		if (binder != null) {
			List<KeyValueItem> tags = binder.getTags();
			if (tags != null) {
				// Any tag with key API_disable_video and value "1" disables video. The loop does
				// not stop early and never clears the flag, so a later tag cannot undo it.
				for (KeyValueItem tag : tags) {
					if (tag != null && "API_disable_video".equals(tag.getKey()) && tag.getValue().equals("1")) {
						disableVideoTagValue = true;
					}
				}
			}
		}
		Log.d(TAG, "isVideoSupported: disableVideoTagValue={}", disableVideoTagValue);
		// The result needs all of these: the video feature flag, the ACL value, no disabling tag,
		// and either joined audio or the toggle flag. Example: everything allowed but audio not
		// joined and the toggle flag off gives false.
		screenShareEnabled = FeatureFlags.isVideoSupported() && screenShareEnabled && !disableVideoTagValue && (isAudioJoined() || FeatureFlags.isVideoToggleAllowed());
		return screenShareEnabled;
	}

	/**
	 * Copies the meet's files into meetBinder. When the ACL allows creating folders, it first
	 * creates a folder named after the meet topic under parentFolder and copies into that folder;
	 * otherwise it copies straight into parentFolder. The view receives onMeetSaved with whichever
	 * folder was used, or onSaveFailed.
	 */
	private void saveMeetToBinder(final UserBinder meetBinder, final Folder parentFolder) {
		List<Document2> files;
		Board board;
		if (MeetManager.isInProgress()) {
			files = MeetManager.getInstance().getFiles();
			board = MeetManager.getInstance().getBinder();
		} else {
			files = null;
			board = null;
		}
		// With no running meet, no files or no binder, it returns without showing the saving
		// indicator.
		if (files == null || files.isEmpty() || board == null) {
			return;
		}
		if (view != null) {
			view.showSaving();
		}
		// The copier is built before the branch so both paths copy the same filtered file list
		// from the meet board.
		final MeetFilesCopier copier = new MeetFilesCopier(board, files, meetBinder);
		if (MepCoreManager.getInstance().getAclManager().canCreateFolder()) {
			Log.d(TAG, "saveMeetToBinder: #can_create_folder enabled.");
			// Copy the files into a newly created folder of the target binder.
			BinderFolderService folderService = new AttachmentManagerImpl();
			// A board that carries only the target binder's ID is enough to register the folder
			// service on that binder.
			Board targetBoard = new Board();
			targetBoard.setBoardId(meetBinder.getBoardId());
			folderService.registerListeners(targetBoard, null, null);
			folderService.createFolder(MeetManager.getInstance().getMeetTopic(), parentFolder, new ResultCallback<Folder>() {
				@Override
				public void onSuccess(final Folder folder) {
					// The copy starts only after the folder exists. If folder creation fails, the
					// copy is skipped and only the save failure is reported.
					copier.copyTo(folder, new ResultCallback<List<Document2>>() {
						@Override
						public void onSuccess(List<Document2> copied) {
							Log.i(TAG, "copyFiles: success");
							if (view != null) {
								view.onMeetSaved(meetBinder, folder);
							}
						}

						@Override
						public void onFailure(int errorCode, String errorMsg) {
							Log.e(TAG, "copyFiles: errorCode = {}, message = {}", errorCode, errorMsg);
							if (view != null) {
								view.onSaveFailed();
							}
						}
					});
				}

				@Override
				public void onFailure(int errorCode, String errorMsg) {
					Log.e(TAG, "createFolder: errorCode={}, message={}", errorCode, errorMsg);
					if (view != null) {
						view.onSaveFailed();
					}
				}
			});
		} else {
			Log.d(TAG, "saveMeetToBinder: #can_create_folder disabled.");
			copier.copyTo(parentFolder, new ResultCallback<List<Document2>>() {
				@Override
				public void onSuccess(List<Document2> copied) {
					Log.i(TAG, "copyFiles: success");
					if (view != null) {
						view.onMeetSaved(meetBinder, parentFolder);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMsg) {
					Log.e(TAG, "copyFiles: errorCode = {}, message = {}", errorCode, errorMsg);
					if (view != null) {
						view.onSaveFailed();
					}
				}
			});
		}
	}

	/**
	 * Handles bus action 124. It copies one binder file, sent as a parcelled BinderFileVO, into
	 * the UserBinder in the event payload, under the folder from the args when one is given. It
	 * continues only when the event has args, action_module equals 1 and a meet binder exists.
	 */
	private void handleBinderFileEvent(final BusEvent event) {
		if (event.getArgs() == null) {
			return;
		}
		int module = event.getArgs().getInt("action_module");
		if (module != 1) {
			return;
		}
		Board board = MeetManager.getInstance().getBinder();
		if (board == null) {
			return;
		}
		// An entity that does not unwrap to a BinderFileVO ends the handling without showing
		// loading.
		Object entity = ParcelUtil.unwrap(event.getArgs().getParcelable("entity"));
		if (!(entity instanceof BinderFileVO)) {
			return;
		}
		// A bare Document2 with only the item ID and object ID is what identifies the file to
		// copy.
		Document2 binderFileObject = new Document2();
		EntityVO binderFile = (BinderFileVO) entity;
		binderFileObject.setId(binderFile.getItemId());
		binderFileObject.setObjectId(binderFile.getObjectId());
		BinderFolderVO current = (BinderFolderVO) ParcelUtil.unwrap(event.getArgs().getParcelable("BinderFolderVO"));
		// Without a folder in the args the target folder is null, and that null is passed on to
		// copyFiles.
		Folder targetFolder = current != null ? current.toBinderFolder() : null;
		if (view != null) {
			view.showLoading();
		}
		UserBinder binder = (UserBinder) event.getPayload();
		BinderFolderService task = new AttachmentManagerImpl();
		// The service is registered on the meet board, which is where the file is copied from.
		task.registerListeners(board, null, null);

		// Success and failure both clear the loading indicator shown above. A failure also reports
		// its code and message through showRecordingError.
		ResultCallback<List<Document2>> listener = new ResultCallback<List<Document2>>() {
			@Override
			public void onSuccess(List<Document2> items) {
				if (view != null) {
					view.showScreenShareStarted();
					view.hideLoading();
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				if (view != null) {
					view.showRecordingError(errorCode, errorMsg);
					view.hideLoading();
				}
			}
		};

		// Arrays.asList wraps the single file in a fixed-size one-element list.
		task.copyFiles(Arrays.asList(binderFileObject), binder, targetFolder, listener);
	}

	/**
	 * Handles bus action 142. It imports a screenshot image, whose file path and thumbnail path
	 * come from the args, into the UserBinder from the payload, under the folder from the args
	 * when given. The checks on args and action_module match the binder-file handler.
	 */
	private void handleScreenshotEvent(final BusEvent event) {
		if (event.getArgs() == null) {
			return;
		}
		int module = event.getArgs().getInt("action_module");
		if (module != 1) {
			return;
		}
		UserBinder binder = (UserBinder) event.getPayload();
		Board binderObject = new Board();
		// A Board carrying only the target binder's ID is enough for the importer to know where to
		// write.
		binderObject.setBoardId(binder.getBoardId());
		String filePath = event.getArgs().getString("screen_bmp_path");
		String thumbPath = event.getArgs().getString("screen_bmp_thumb_path");
		BinderFolderVO current = (BinderFolderVO) ParcelUtil.unwrap(event.getArgs().getParcelable("BinderFolderVO"));
		Folder targetFolder = current != null ? current.toBinderFolder() : null;

		if (view != null) {
			view.showLoading();
		}

		// The image width and height are read from the file first and passed as the size arguments
		// of createImageFile3.
		Pair<Integer, Integer> size = TempFiles.getImageSize(filePath);
		FileInteractor fileImportInteractor = new FileImportInteractorImpl();
		fileImportInteractor.setBinder(binderObject);
		fileImportInteractor.createImageFile3(null, targetFolder, filePath, null, size.first, size.second, thumbPath, filePath, false, null, new ResultCallback<Document2>() {
			@Override
			public void onSuccess(Document2 document) {
				if (view != null) {
					view.showScreenShareStarted();
					view.hideLoading();
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
				if (view != null) {
					view.showRecordingError(errorCode, errorMsg);
					view.hideLoading();
				}
			}
		});
	}

	/**
	 * Ends the meeting through MeetManager. The meet ID is captured before the call, so the
	 * completion handler compares against the meet that was ended.
	 */
	private void leaveMeetInternal() {
		final String meetId = MeetManager.getInstance().getMeetId();


		MeetManager.getInstance().endMeeting(new MeetCallback<Void>() {

			@Override
			public void onFailed(final MeetError error) {
				if (view != null) {
					view.hideLoading();
				}
				// The analytics event is logged on both outcomes, after loading is hidden.
				MeetAnalytics.logMeetEvent();
				if (view != null) {
					view.showErrorCode(error.getErrorCode(), error.getMessage());
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.hideLoading();
				}
				MeetAnalytics.logMeetEvent();
				// The personal meet room is subscribed again only when the profile's meet session key
				// matches the ended meet.
				if (MyProfileInteractorImpl.getInstance().getPersonalMeetRoom() != null
						&& MyProfileInteractorImpl.getInstance().getPersonalMeetRoom().getMeetSessionKey().equals(meetId)) {
					// Unsubscribing and then subscribing again reloads the personal room. A
					// successful subscribe passes the new board to notifyMeetRoomUpdated, and a
					// failure is ignored.
					MyProfileInteractorImpl.getInstance().unsubscribeMeetRoom(meetId);

					MyProfileInteractorImpl.getInstance().subscribeMeetRoom(meetId, new ResultCallback<Board>() {
						@Override
						public void onSuccess(Board orgBinderObject) {
							MyProfileInteractorImpl.getInstance().notifyMeetRoomUpdated(orgBinderObject);
						}

						@Override
						public void onFailure(int errorCode, String message) {
						}
					});
				}
			}
		});
	}

	@Override
	public void leaveMeet() {
		// Without a running meet it only logs a warning and shows nothing.
		if (!MeetManager.isInProgress()) {
			Log.w(TAG, "leaveMeet(), no meet in progress!");
			return;
		}
		if (view != null) {
			view.showLoading();
		}
		// With a call session, ending the call is the whole leave path, and leaveMeetInternal is
		// not called.
		if (callSession != null) {
			this.endCall();
		} else {
			// Leave the meet directly.
			this.leaveMeetInternal();
		}
	}

	@Override
	public void stopSession(final MeetCallback<Void> callback) {
		if (view != null) {
			view.showLoading();
		}
		MeetManager.getInstance().stopSession(new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				if (view != null) {
					view.hideLoading();
				}
				if (null != callback) {
					callback.onFailed(error);
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.hideLoading();
					view.onShareStopped();
				}
				if (null != callback) {
					callback.onCompleted(null);
				}
			}
		});
	}

	/**
	 * {@inheritDoc }
	 */
	@Override
	public void endCall() {
		Log.i(TAG, "endCall: begin");
		if (callSession != null) {
			// The result of ending the call is only logged; the view is not updated here.
			callSession.end(new Callback2<String>() {
				@Override
				public void onSuccess(final String result) {
					Log.i(TAG, "onCompleted: result={}", result);
				}

				@Override
				public void onFailure(int errorCode, final String errorMsg) {
					Log.e(TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMsg);
				}
			});
		}
		Log.i(TAG, "endCall: end");
	}

	private boolean isMxAudioCall() {
		return (callSession instanceof AudioCall);
	}

	private boolean isPbxCall() {
		return (callSession instanceof PeerCallSession);
	}

	/**
	 * Counts the participants of the call's underlying session. It returns 0 when the call, the
	 * session or the participant list is missing.
	 */
	private int getCallParticipantCount() {
		if (callSession != null) {
			CallSession session = callSession.getSession();
			if (session != null) {
				List<CallParticipant> participants = session.getParticipants();
				if (participants != null) {
					return participants.size();
				}
			}
		}
		return 0;
	}

	/**
	 * Sorts contacts by the object they wrap: a User adds a user ID, a UserTeam a team ID, a
	 * LocalContact a phone number, and any other contact its email when that is non-empty. A
	 * contact wrapping one of those three types never adds its email. Example: a User, a
	 * LocalContact and a plain email contact give one user ID, one phone number and one email. A
	 * null list returns a request with no lists set.
	 */
	private InviteRequest buildInviteParams(List<ContactInfo> contacts) {
		InviteRequest params = new InviteRequest();
		if (contacts == null) {
			return params;
		}

		List<String> userEmails = new ArrayList<>();
		List<String> userIds = new ArrayList<>();
		List<String> orgIds = new ArrayList<>();
		List<String> employeeIds = new ArrayList<>();
		params.setEmails(userEmails);
		params.setUserIds(userIds);
		params.setTeamIds(orgIds);
		params.setPhoneNumbers(employeeIds);
		for (ContactInfo c : contacts) {
			Object obj = c.getObject();
			if (obj instanceof User) {
				// User ID.
				userIds.add(((User) obj).getUserId());
			} else if (obj instanceof UserTeam) {
				// Team ID.
				orgIds.add(((UserTeam) obj).getTeamId());
			} else if (obj instanceof LocalContact) {
				// Phone Number.
				employeeIds.add(((LocalContact) obj).getPhoneNum());
			} else if (!StringUtils.isEmpty(c.getEmail())) {
				userEmails.add(c.getEmail());
			}
		}
		return params;
	}

	@Override
	public void startRecording() {
		// With recording enabled, it joins video if video is not yet joined. With recording
		// disabled, it stops video only when video is joined and not still joining. On a join
		// failure, code 1285 shows a camera error; other codes are only logged.
		MeetManager manager = MeetManager.getInstance();
		if (manager.isRecordingEnabled()) {
			if (!manager.isVideoJoined()) {
				manager.joinVideo(new MeetCallback<Void>() {
					@Override
					public void onFailed(MeetError error) {
						Log.e(TAG, "Join video in onResume failed, errorCode={}, errorMessage={}",
								error.getErrorCode(), error.getMessage());
						if (1285 == error.getErrorCode() && view != null) {
							view.showError(error.getErrorCode(),
									AppContext.getString(Strings.mep_turn_on_camera_failed_please_try_again_or_call_with_phone));
						}
					}

					@Override
					public void onCompleted(Void info) {

					}
				});
			}
		} else {
			if (!manager.isVideoJoining() && manager.isVideoJoined()) {
				manager.stopVideo();
			}
		}
	}

	@Override
	public void lockMeet() {
		// The lock result is only logged and the view is not told; unlockMeet below works the same
		// way.
		MeetManager.getInstance().lockMeet(new ResultCallback<Void>() {
			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.e(TAG, "Lock Meet(), code={}, message={}", errorCode, errorMsg);
			}

			@Override
			public void onSuccess(Void info) {
				Log.i(TAG, "lock meet success");
			}
		});
	}

	@Override
	public void unlockMeet() {
		MeetManager.getInstance().unlockMeet(new ResultCallback<Void>() {
			@Override
			public void onSuccess(Void info) {
				Log.i(TAG, "unlock meet success");
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.e(TAG, "unLock Meet(), code={}, message={}", errorCode, errorMsg);
			}
		});
	}

	@Override
	public void unmuteMyself() {
		Log.i(TAG, "unmuteMyself()");
		// With a local audio control, unmuting happens directly with no loading indicator.
		// Otherwise an unmute request for the local user alone goes through MeetManager, and
		// loading shows until it answers.
		if (MeetManager.getInstance().getAudioControl() != null) {
			MeetManager.getInstance().getAudioControl().unmute(null);
		} else {
			Log.i(TAG, "unmuteMyself: send unmute request to biz.");
			if (view != null) {
				view.showLoading();
			}
			List<Participant> members = new ArrayList<>();
			members.add(getMeetUser());
			MeetManager.getInstance().unmuteParticipants(members, new MeetCallback<Void>() {
				@Override
				public void onFailed(MeetError error) {
					if (view != null) {
						view.hideLoading();
					}
				}

				@Override
				public void onCompleted(Void info) {
					if (view != null) {
						view.hideLoading();
					}
				}
			});
		}
	}

	@Override
	public boolean isAudioOrVideoJoined() {
		Participant user = MeetManager.getInstance().getMeetUser();
		// The user counts as joined with any mute state other than None or any video status other
		// than NotIn; no user means false. Example: muted audio with video NotIn still counts as
		// joined.
		if (user != null && (user.getMuteState() != Participant.MuteState.None || user.getVideoStatus() != Participant.VideoStatus.NotIn)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void inviteMembers(String content, List<Document2> members) {
		// A null or empty list stops with a toast before loading is shown.
		if (members == null || members.isEmpty()) {
			if (view != null) {
				view.showToast("The file Path is empty!");
			}
			return;
		}
		if (view != null) {
			view.showLoading();
		}
		MeetManager.getInstance().inviteMembers(content, members, new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				if (view != null) {
					view.hideLoading();
					// Error 775 shows only the warning; any other code shows the join error
					// instead.
					if (error.getErrorCode() == 775) {
						view.showWarning();
					} else
						view.showJoinError(error.getErrorCode(), error.getMessage());
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.hideLoading();
				}
			}
		});
	}

	@Override
	public void joinAudioConf(final boolean isMuteAtFirstTime) {
		Log.i(TAG, "joinAudioConf: mIsMuteAtFirstTime = {}", MeetManager.getInstance().muteAtFirstTime);
		if (MeetManager.getInstance().isAudioInProgress()) {
			joinAudio(true);
		} else {
			if (!MeetManager.getInstance().muteAtFirstTime && !MeetManager.getInstance().getMeetUser().isHost()) {
				// The flag is set before the async lookup, so a second call made while the lookup
				// is pending takes the direct path.
				MeetManager.getInstance().muteAtFirstTime = true;
				if (ChatClientInternal.isLoggedIn()) {
					String meetId = MeetManager.getInstance().getMeetId();
					MeetManager.getInstance().queryMeet(meetId, true, new ResultCallback<UserBinder>() {
						@Override
						public void onSuccess(UserBinder binder) {
							Log.i(TAG, "queryMeet: onCompleted");
							boolean muted = isMuteAtFirstTime;
							// Mute on entry can only turn muting on. Example: caller passes false
							// and the meet mutes on entry gives true; caller passes true always
							// stays true.
							if (new MeetInfo(binder).isMuteOnEntry()) {
								muted = true;
							}
							joinAudio(muted);
						}

						@Override
						public void onFailure(int errorCode, String errorMsg) {
							Log.e(TAG, "queryMeet: errorCode={}, message={}", errorCode, errorMsg);
							joinAudio(isMuteAtFirstTime);
						}
					});
				} else {
					MeetManager.getInstance().fetchMeetObj(new ResultCallback<CallConnection>() {
						@Override
						public void onSuccess(CallConnection result) {
							Log.i(TAG, "getMeetObj: onCompleted");
							boolean muted = isMuteAtFirstTime;
							MeetInfo info = ((MeetInfo) result);
							if (info.isMuteOnEntry()) {
								muted = true;
							}
							joinAudio(muted);
						}

						@Override
						public void onFailure(int errorCode, String errorMsg) {
							Log.e(TAG, "getMeetObj: errorCode={}, message={}", errorCode, errorMsg);
							joinAudio(isMuteAtFirstTime);
						}
					});
				}
			} else {
				joinAudio(isMuteAtFirstTime);
			}
		}
	}

	@Override
	public boolean isMeetActive() {
		return MeetManager.getInstance().isMeetActive();
	}

	@Override
	public void sendDtmf(String value) {
		// A null call or an empty value sends nothing. Example: "95" sends only '9'.
		if (callSession == null || StringUtils.isEmpty(value)) {
			return;
		}

		// Only the first character is sent as a tone.
		char tone = value.charAt(0);
		callSession.sendDtmf(tone);
	}

	@Override
	public void turnOffCamera() {
		// With recording enabled, video sharing is stopped asynchronously and only failures are
		// logged. Otherwise video stops directly.
		if (MeetManager.getInstance().isRecordingEnabled()) {
			MeetManager.getInstance().stopVideoSharing(new MeetCallback<Void>() {
				@Override
				public void onFailed(MeetError error) {
					Log.e(TAG, "turnoffCamera failed and errorCode={} errorMsg={}", error.getErrorCode(), error.getMessage());
				}

				@Override
				public void onCompleted(Void info) {

				}
			});
		} else {
			MeetManager.getInstance().stopVideo();
		}
	}

	@Override
	public SessionRoster getMeetUser() {
		return MeetManager.getInstance().getMeetUser();
	}

	@Override
	public boolean isRecording() {
		// True when either recording flag is on; the current meet's state is not consulted.
		return FeatureFlags.isRecordingEnabled() || FeatureFlags.isRecordingAvailable();
	}

	@Override
	public void setLayout(final int value) {
		// Only failure code 1283 reaches the user, as a toast; other failures and success do
		// nothing.
		MeetManager.getInstance().setLayout(value, new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				if (1283 == error.getErrorCode() && view != null) {
					view.showToast(AppContext.getString(Strings.failed_to_set_layout));
				}
			}

			@Override
			public void onCompleted(Void info) {
			}
		});
	}

	@Override
	public UserBinder getMeetInfo() {
		// Returns null when there is no meet binder.
		Board binder = MeetManager.getInstance().getBinder();
		if (binder != null) {
			return binder.getUserBoard();
		}
		return null;
	}

	@Override
	public void leaveAudioAndClearBadge() {
		// Audio is left first. The badge is then reset to 0, and a failure of that reset is only
		// printed.
		MeetManager.getInstance().leaveAudio();
		try {
			if (view != null) {
				view.setChatBadge(0);
			}
		} catch (MeetControlsView.ChatBadgeException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void shareAgentFiles(Agent agent, AgentFile agentFile) {
		// Both the agent and the file are required; otherwise a toast is shown and no request is
		// sent.
		if (agent == null || agentFile == null) {
			if (view != null) {
				view.showToast("Share Agent Files Failed!");
			}
			return;
		}
		if (view != null) {
			view.showLoading();
		}
		MeetManager.getInstance().shareAgentFiles(agent, agentFile, new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				if (view != null) {
					view.hideLoading();
					view.showJoinError(error.getErrorCode(), error.getMessage());
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.hideLoading();
				}
			}
		});
	}

	@Override
	public void stopScreenShare(final MeetCallback<Void> callback) {
		if (view != null) {
			view.showLoading();
		}
		// Same shape as stopSession, except that success hides the chat badge instead of reporting
		// the share stopped.
		MeetManager.getInstance().stopScreenShare(new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				Log.e("LiveMeetPresenterImpl", "onFailed error=" + error);
				if (view != null) {
					view.hideLoading();
				}
				if (null != callback) {
					callback.onFailed(error);
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.hideLoading();
					view.hideChatBadge();
				}
				if (null != callback) {
					callback.onCompleted(null);
				}
			}
		});
	}

	/**
	 * The subscription is sticky and runs on the main thread, so a UiEvent posted before
	 * registration is still delivered; cleanup removes the sticky copy. Only code 5001 does
	 * anything, and it closes the meet UI.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onSubscribeEvent(UiEvent event) {
		switch (event.code) {
			case 5001:
				if (view != null) {
					view.closeMeetUi();
				}
				break;
			default:
				break;
		}
	}

	@Subscribe
	public void onAudioEvent(EventBusUtils.ObjectEvent event) {
		switch (event.getType()) {
			case 1794: {
				AudioPlayer player = MeetManager.getInstance().getAudioPlayer();
				if (player != null) {
					player.addListener(audioListener);
					player.start();
				}
				if (view != null) {
					view.showNotesPanel();
					view.setAudioConnected(true);
				}
				break;
			}
			case 1795: {
				AudioPlayer player = MeetManager.getInstance().getAudioPlayer();
				if (player != null) {
					player.removeListener(audioListener);
					// The listener is called directly to hide the controls, because it no longer
					// receives player callbacks after removal.
					audioListener.onControlsVisibilityChanged(false, false, false);
				}
				if (view != null) {
					view.showNotesPanel();
					// The event data is cast to MeetError and passed through, including null.
					MeetError error = (MeetError) event.getData();
					view.showAudioError(error);
					view.setAudioConnected(false);
				}
				break;
			}
			case 1798: {
				if (view != null) {
					view.setSpeakerOn(true);
				}
				break;
			}
			case 1799: {
				if (view != null) {
					view.setSpeakerOn(false);
				}
				break;
			}
			case 1800: {
				if (view != null) {
					view.showParticipantsPanel();
				}
				break;
			}
			default:
				break;
		}
	}

	@Subscribe
	public void onSubscribeEvent(EventBusUtils.SessionEvent event) {
		switch (event.getType()) {
			case 1025: {
				// Counts joined participants with the host included.
				final int count_w0 = countJoinedParticipants(true);
				if (callSession != null) {
					// The roster user is another participant still waiting for a response.
					boolean isWaiting = !event.session.isMe() &&
							event.session.getInviteState() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE;
					if (view != null
							&& (count_w0 > 2 ||
							(isWaiting && getCallParticipantCount() > 2))) {
						view.showReconnecting();
					}
					// The settings panel appears when a user other than the current profile user
					// reaches JOINED.
					if (view != null && event.session.getInviteState() == SessionRoster.InviteResponse.JOINED
							&& !MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId().equals(event.session.getUserId())) {
						view.showSettingsPanel();
					}
				}
				// The app state becomes STARTED only when the configured SDK name matches the
				// fixed string, recording is None, file share is enabled and at least two
				// participants have joined.
				if ("Belrazo SDK".equals(AppContext.getInstance().getConfig().getSdkInfo().getName())
						&& MeetManager.getInstance().getRecordingState() == MeetSession.RecordingState.None
						&& FeatureFlags.isFileShareEnabled() && count_w0 >= 2) {
					MeetManager.getInstance().setAppState(MeetState.AppState.STARTED);
				}
				break;
			}
			case 1026: {
				SessionRoster user = event.session;
				// Only events for the local user act, and chat enablement then follows host
				// status.
				if (user.isMe()) {
					if (view != null) {
						view.setChatEnabled(user.isHost());
						view.removeParticipant(user);
					}
				}
				break;
			}
			case 1028: {
				if (view != null) {
					MeetManager.getInstance();
					if (MeetManager.isInProgress()) {
						// The whole roster list is passed to the view, not only the entry that
						// changed.
						view.addParticipant(MeetManager.getInstance().getRosterItems());
					}
				}
				break;
			}
			case 1030: {
				// Video is not joined while the app is in the background.
				if (foreground.isBackground()) {
					return;
				}
				// The join result matters only on failure: code 1285 shows a camera error and
				// other codes are only logged.
				MeetManager.getInstance().joinVideo(new MeetCallback<Void>() {
					@Override
					public void onFailed(MeetError error) {
						Log.e(TAG, "joinVideo(), errorCode={}, message={}",
								error.getErrorCode(), error.getMessage());
						if (1285 == error.getErrorCode() && view != null) {
							view.showError(error.getErrorCode(), AppContext.getString(Strings.mep_turn_on_camera_failed_please_try_again_or_call_with_phone));
						}
					}

					@Override
					public void onCompleted(Void info) {
					}

				});
				break;
			}
			case 1031: {
				MeetManager.getInstance().stopVideo();
				break;
			}
			case 1032: {
				if (view != null) {
					// Only an extra equal to Boolean.TRUE hides the header. False, null or any
					// other value shows the start-audio prompt.
					if (Boolean.TRUE.equals(event.extra)) {
						view.hideMeetHeader();
					} else {
						view.showStartAudioPrompt();
					}
				}
				break;
			}
			case 1033: {
				if (view != null) {
					// Only an extra equal to Boolean.TRUE mutes the local user; any other value
					// hides the leave dialog.
					if (Boolean.TRUE.equals(event.extra)) {
						view.muteMyself();
						this.muteAll2();
					} else {
						view.hideLeaveDialog();
						this.hideLeaveDialogExtra();
					}
				}
				break;
			}
			case 1034: {
				if (view != null) {
					MeetManager.getInstance();
					if (MeetManager.isInProgress()) {
						// Screen share enablement follows whether audio is joined, and is applied
						// only while a meet runs.
						view.setScreenShareEnabled(MeetManager.getInstance().isAudioJoined());
					}
				}
				break;
			}
			case 1035: {
				if (view != null) {
					view.hideAudioError();
				}
				break;
			}
			default:
				break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCallEvent(ReconnectEvents.ProgressEvent event) {
		throw null;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCallEvent(CallManager.CallEvent event) {
		// On a state change, the permission dialog always shows for the new state. On CONNECTED it
		// also refreshes the topic, recording state, chat, self entry and video enablement, as
		// onViewCreate does. PEER_UPDATED refreshes the peer display.
		CallManager.EventType type = event.getType();
		Log.i(TAG, "onCallEvent: eventType={}", type);
		if (type == CallManager.EventType.CALL_STATE_CHANGED) {
			CallState state = (CallState) event.getPayload();
			Log.i(TAG, "onCallEvent: state={}", state);
			if (view != null) {
				view.showPermissionDialog(state);
				if (state == CallState.CONNECTED) {
					if (callSession != null) {
						CallConnection callData = callSession.getConnection();
						if (callData != null) {
							view.setStatusText(callData.getTopic());
						}
					}
					MeetSession.RecordingState recordingState = MeetManager.getInstance().getRecordingState();
					view.setRecordingState(recordingState);
					boolean audioJoined = isAudioJoined();
					view.setChatEnabled(audioJoined);
					SessionRoster self = this.getMeetUser();
					view.removeParticipant(self);
					view.setVideoEnabled(canEnableVideo());
				}
			}
		} else if (type == CallManager.EventType.PEER_UPDATED) {
			// Show peer info once it's updated.
			if (view != null) {
				showPeerInfoForMxAudio();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCallEvent(ReconnectEvents.StatusEvent event) {
		// A failed reconnect is shown to the view as the ENDED state; other statuses are only
		// logged.
		ReconnectEvents.Status type = event.getStatus();
		Log.i(TAG, "onCallEvent: eventType={}", type);
		if (type == ReconnectEvents.Status.RECONNECT_FAILED) {
			Log.i(TAG, "onCallEvent: RECONNECT_FAILED");
			if (view != null) {
				view.showPermissionDialog(CallState.ENDED);
			}
		}
	}

	/**
	 * Shows the peer's display name and avatar, using initials when the avatar fetch fails. If the
	 * call is not yet connected but audio is joined, it also fetches the peer's presence and may
	 * show a status message. Without a peer, both name and avatar are cleared. view is used before
	 * the async parts without a null check, so it has to be attached.
	 */
	private void showPeerInfoForMxAudio() {
		if (callSession == null) {
			Log.w(TAG, "showPeerInfoForMXAudio: no call session!");
			return;
		}
		Peer peer = callSession.getPeer();
		if (peer != null) {
			// The peer is cast to UserModel to reach its User data, which supplies the name and
			// the initials.
			final User user = ((UserModel) peer).getUserData();
			final String displayName = user.getDisplayName();
			if (!StringUtils.isEmpty(displayName)) {
				view.setMeetName(displayName);
			} else {
				view.setMeetName(null);
			}
			peer.fetchAvatar(new Callback2<String>() {

				@Override
				public void onSuccess(final String avatarUrl) {
					if (view != null) {
						view.showAvatar(avatarUrl, DisplayNameUtils.getAvatarInitials(user));
					}
				}

				@Override
				public void onFailure(int errorCode, final String errorMsg) {
					if (view != null) {
						view.showAvatar(null, DisplayNameUtils.getAvatarInitials(user));
					}
				}
			});

			if (callSession.getState() != CallState.CONNECTED && MeetManager.getInstance().isAudioJoined()) {
				MepCoreManager.getInstance().getPresenceManager().fetchPresence(user, new ResultCallback<PresenceInteractor.PresenceData>() {
					@Override
					public void onSuccess(PresenceInteractor.PresenceData presenceData) {
						List<Participant> list = MeetManager.getInstance().getParticipants();
						// A message shows only when the presence status is not 100, no reminder is
						// pending, VoIP is joined and the participant list exists with at most two
						// entries.
						if (presenceData.status != 100 && !presenceData.isPendingReminder()) {
							if (view != null && MeetManager.getInstance().isVoipJoined() && list != null && list.size() <= 2) {
								view.showMessage(displayName, presenceData);
							}
						}
					}

					@Override
					public void onFailure(int errorCode, String errorMsg) {

					}
				});
			}

		} else {
			// The peer is gone.
			view.setMeetName(null);
			view.showAvatar(null, null);
		}
	}

	/**
	 * Shows the call's display name. When there is none, it clears the name and looks the phone
	 * number up online. Avatar initials come from the display name with an empty second part, on
	 * both avatar outcomes.
	 */
	private void showPeerInfoForPbx() {
		if (callSession == null) {
			Log.w(TAG, "showPeerInfoForPBX: no call session!");
			return;
		}
		CallRecord call = ((PeerCallSession) callSession).getCall();
		if (call == null) {
			Log.w(TAG, "showPeerInfoForPBX: no call object!");
			return;
		}
		final String displayName = call.getDisplayName();
		if (!StringUtils.isEmpty(displayName)) {
			view.setMeetName(displayName);
		} else {
			view.setMeetName(null);
			String phoneNumber = call.getPhone();
			searchOnline(phoneNumber);
		}
		call.fetchAvatar(new Callback2<String>() {

			@Override
			public void onSuccess(final String avatarUrl) {
				if (view != null) {
					view.showAvatar(avatarUrl, DisplayNameUtils.buildInitials(displayName, ""));
				}
			}

			@Override
			public void onFailure(int errorCode, final String errorMsg) {
				if (view != null) {
					view.showAvatar(null, DisplayNameUtils.buildInitials(displayName, ""));
				}
			}
		});
	}

	/**
	 * Searches users by phone number and fetches the peer of the first user whose phone, work
	 * phone or mobile number matches. PhoneNumberUtils.compare ignores formatting such as spaces
	 * and dashes, and the loop breaks after the first match.
	 */
	private void searchOnline(final String phoneNumber) {
		// A null or empty number skips the search entirely.
		if (StringUtils.isEmpty(phoneNumber)) {
			return;
		}
		Log.i(TAG, "searchOnline(), search from server.");
		UserSearch.getInstance().searchUsers(phoneNumber, new ResultCallback<List<GroupMember>>() {
			@Override
			public void onSuccess(List<GroupMember> list) {
				Log.i(TAG, "searchOnline(), completed.");
				if (list != null) {
					for (GroupMember gm : list) {
						// Each GroupMember is used through its User type to reach the three phone
						// fields.
						User user = gm;
						if (PhoneNumberUtils.compare(user.getPhoneNumber(), phoneNumber) ||
								PhoneNumberUtils.compare(user.getWorkPhone(), phoneNumber) ||
								PhoneNumberUtils.compare(user.getMobilePhone(), phoneNumber)) {

							// Fetch the peer of the first matching user.
							PeerManager.getInstance().fetchPeer(user.getUserId(), new Callback2<Peer>() {
								@Override
								public void onFailure(int errorCode, final String errorMsg) {
									Log.e(TAG, "searchOnline: errorCode={}, errorMsg={}", errorCode, errorMsg);
								}

								@Override
								public void onSuccess(final Peer result) {
								}
							});
							break;
						}
					}
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.e(TAG, "searchOnline(), errorCode={}, message={}", errorCode, errorMsg);
			}
		});
	}

	@Subscribe
	public void onSubscribeActionEvent(BusEvent event) {
		if (event.getAction() == 139) {
			BinderFolderVO current = (BinderFolderVO) ParcelUtil.unwrap(event.getArgs().getParcelable("BinderFolderVO"));
			final Folder targetFolder = current != null ? current.toBinderFolder() : null;
			final UserBinder binder = (UserBinder) event.getPayload();
			if (binder == null) {
				return;
			}
			BinderLoader.load(binder.getBoardId(), new ResultCallback<UserBinder>() {
				@Override
				public void onSuccess(UserBinder loaded) {
					saveMeetToBinder(binder, targetFolder);
				}

				@Override
				public void onFailure(int errorCode, String errorMsg) {
					Log.e(TAG, "errorCode {} message {}", errorCode, errorMsg);
					if (view != null) {
						view.showBinderLoadFailed();
					}
				}
			});
		}
	}

	@Subscribe
	public void onSubscribeEvent(EventBusUtils.TwoValueEvent event) {
		int type = event.getType();
		if (type == 257) {
			MeetAnalytics.logMeetEvent();
			if (view != null) {
				view.onMeetEnded();
			}
		} else if (type == 265) {
			if (view != null) {
				view.hideLoading();
			}
		} else if (type == 267) {
			if (view != null) {
				view.setChatInCall((Boolean) event.getData());
			}
		}
	}

	@Subscribe
	public void onSubscribeEvent(EventBusUtils.RecordingEvent event) {
		// Only type 1281 acts; it carries a RecordingState as its data.
		if (event.getType() == 1281) {
			if (view != null) {
				view.setRecordingState((MeetSession.RecordingState) event.getData());
			}
		}
	}

	@Subscribe
	public void onSubscribeEvent(EventBusUtils.QuadEvent event) {
		switch (event.getType()) {
			case 514: {
				if (view != null) {
					view.onShareStarted();
				}
				break;
			}
			case 517: {
				if (view != null) {
					view.showCameraPrompt();
				}
				break;
			}
			case 518: {
				if (view != null) {
					view.hideChatBadge();
				}
				break;
			}
			case 519: {
				if (view != null) {
					MeetManager.getInstance();
					// The roster is shown only while a meet runs and is not active.
					if (MeetManager.isInProgress() && !MeetManager.getInstance().isMeetActive()) {
						view.showRoster();
					}
				}
				break;
			}
			case 520: {
				if (view != null) {
					view.onShareStopped();
				}
				break;
			}
			case 521: {
				if (view != null) {
					view.onSharePaused();
				}
				break;
			}
			case 522: {
				if (view != null) {
					view.onShareResumed();
				}
				break;
			}
			case 523: {
				if (view != null) {
					view.updateVideoLayout((RectF) event.first, (VideoLayout) event.second, (Boolean) event.third);
				}
				break;
			}
			case 524: {
				if (view != null) {
					view.onPresenterChanged();
				}
				break;
			}
			case 527: {
				if (view != null) {
					view.setPreviewBounds((Boolean) event.first, (RectF) event.second);
				}
				break;
			}
			case 528: {
				if (view != null) {
					view.showEndMeetDialog();
				}
				break;
			}
			case 529: {
				if (view != null) {
					view.onShareFailed((MeetError) event.getData());
				}
				break;
			}
			case 530: {
				if (view != null) {
					view.hideLoading();
					view.hideRoster();
				}
				break;
			}
			case 531: {
				if (view != null) {
					view.onShareUpdated();
				}
				break;
			}
			default:
				break;
		}
	}

	@Subscribe
	public void onSubscribeEvent(BusEvent event) {
		int action = event.getAction();
		if (action == 124) {
			handleBinderFileEvent(event);
		} else if (action == 137) {
			inviteContacts((List) event.getPayload());
		} else if (action == 142) {
			handleScreenshotEvent(event);
		} else if (action == 213) {
			Document2 file = (Document2) event.getPayload();
			// A document is shared only when its board ID equals the meet binder's;
			// TextUtils.equals also treats null on both sides as equal.
			if (TextUtils.equals(getBoardId(), file.getBoardId())) {
				MeetManager.getInstance().shareDocument(file, new MeetCallback<Void>() {
					@Override
					public void onFailed(MeetError error) {
						if (view != null) {
							view.showJoinError(error.getErrorCode(), error.getMessage());
						}
					}

					@Override
					public void onCompleted(Void info) {
					}
				});
			}
		}
	}

	@Subscribe
	public void onSubscribeEvent(EventBusUtils.ValueEvent event) {
		// Type 2058 refreshes the unread badge. If the view rejects the count, audio is left.
		if (event.getType() == 2058) {
			try {
				if (view != null) {
					view.setChatBadge(MeetManager.getInstance().getUnreadCount());
				}
			} catch (MeetControlsView.ChatBadgeException e) {
				MeetManager.getInstance().leaveAudio();
			}
		}
	}

	@Subscribe
	public void onSubscribeEvent(EventBusUtils.NoteEvent event) {
		// 2306 shows a note's title and content; null data is ignored.
		if (event.getType() == 2306) {
			MeetNote info = (MeetNote) event.getData();
			if (view != null && info != null) {
				view.showNotesPanelForInfo(info.getTitle(), info.getContent());
			}
		}
	}

	@Subscribe
	public void onSubscribeEvent(EventBusUtils.SimpleEvent event) {
		// 4097 switches the view to VoIP calling, and 4098 reports that screen share stopped.
		final int action = event.getType();
		switch (action) {
			case 4097: {
				if (view != null) {
					view.callUsingVoip();
				}
				break;
			}
			case 4098: {
				if (view != null) {
					view.showScreenShareStopped();
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void sendCustomMessage(final Object message) {
		if (view != null) {
			view.showLoading();
		}
		MeetManager.getInstance().sendCustomMessage(message, new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				Log.e(TAG, "onFailed: error={}", error);
				if (view != null) {
					view.hideLoading();
				}
				if ((518 == error.getErrorCode() || 514 == error.getErrorCode())
						&& view != null) {
					view.clearChat();
				}
			}

			@Override
			public void onCompleted(Void response) {
				Log.i(TAG, "onCompleted");
				if (view != null) {
					view.hideLoading();
					view.showLoadingOverlay();
				}
			}
		});
	}

	@Override
	public boolean isAudioJoined() {
		return MeetManager.getInstance().isAudioJoined();
	}

	@Override
	public boolean isMuted() {
		return MeetManager.getInstance().isMuted();
	}

	@Override
	public boolean isVideoOn() {
		return MeetManager.getInstance().isVideoOn();
	}

	@Override
	public void openChat() {
		if (view != null) {
			view.showParticipantsPanel();
		}
		MeetManager.getInstance().openChat(new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError info) {
				if (view != null) {
					view.showNotesPanel();
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.showNotesPanel();
				}
			}
		});

	}

	@Override
	public void sendFile(ShareContent.FileItem message, String displayName) {
		if (message == null) {
			if (view != null) {
				view.showToast("The file Path is empty!");
			}
			return;
		}
		if (view != null) {
			view.showLoading();
		}
		MeetManager.getInstance().sendFile(message.path, displayName, message.title, message.type, message.source, message.extras, new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				if (view != null) {
					view.hideLoading();
					view.showJoinError(error.getErrorCode(), error.getMessage());
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.hideLoading();
				}
			}
		});
	}

	@Override
	public MeetState.AppState getAppState() {
		// Reads MeetManager's lifecycle state, the same value resumeSession and pauseSession set.
		return MeetManager.getInstance().getLifecycleState();
	}

	@Override
	public void stopCoBrowse(final MeetCallback<Void> callback) {
		if (view != null) {
			view.showLoading();
		}
		MeetManager.getInstance().stopCoBrowse(new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				Log.e(TAG, "forceEndCoBrowse error=" + error);
				if (view != null) {
					view.hideLoading();
				}
				if (null != callback) {
					callback.onFailed(error);
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.hideLoading();
				}
				if (null != callback) {
					callback.onCompleted(null);
				}
			}
		});
	}

	@Override
	public boolean isAudioOn() {
		return MeetManager.getInstance().isAudioOn();
	}

	@Override
	public void muteAll() {
		Log.i(TAG, "muteAll()");
		MeetManager.getInstance().muteAll(new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				if (view != null) {
					view.setUnreadCount(Strings.meet_failed_to_mute_all);
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.setUnreadCount(Strings.meet_success_to_mute_all);
				}
			}
		});
	}

	private void muteAll2() {
	}

	private void hideLeaveDialogExtra() {
	}

	@Override
	public void startWhiteBoard(String label) {
		if (view != null) {
			view.showLoading();
		}
		MeetManager.getInstance().startWhiteBoard(label, new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				Log.e(TAG, "startWhiteBoard failed, error code = {}", error.getErrorCode());
				if (view != null) {
					view.hideLoading();
					view.showJoinError(error.getErrorCode(), error.getMessage());
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.hideLoading();
				}
			}
		});
	}

	@Override
	public void shareLink(String url, String content) {
		if (TextUtils.isEmpty(url)) {
			if (view != null) {
				view.showToast("The file Path is empty!");
			}
			return;
		}
		if (view != null) {
			view.showLoading();
		}
		MeetManager.getInstance().shareLink(url, content, new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				if (view != null) {
					view.hideLoading();
					view.showJoinError(error.getErrorCode(), error.getMessage());
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.hideLoading();
				}
			}
		});
	}

	@Override
	public void shareUrl(String url, String content) {
		if (TextUtils.isEmpty(url)) {
			if (view != null) {
				view.showToast("The file Path is empty!");
			}
			return;
		}
		if (view != null) {
			view.showLoading();
		}
		MeetManager.getInstance().shareUrl(url, content, new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				if (view != null) {
					view.hideLoading();
					view.showJoinError(error.getErrorCode(), error.getMessage());
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.hideLoading();
				}
			}
		});
	}

	@Override
	public void shareFileInfo(final ShareContent.UriItem info) {
		if (info != null && info.file != null) {
			if (view != null) {
				view.showLoading();
			}
			MeetManager.getInstance().shareFileInfo(info, new MeetCallback<Void>() {
				@Override
				public void onFailed(MeetError error) {
					if (view != null) {
						view.hideLoading();
						view.showJoinError(error.getErrorCode(), error.getMessage());
					}
				}

				@Override
				public void onCompleted(Void info) {
					if (view != null) {
						view.hideLoading();
					}
				}
			});
		} else {
			if (view != null) {
				view.showToast("The file uri is empty!");
			}
		}
	}

	@Override
	public void muteMyself() {
		Log.i(TAG, "muteMyself()");
		if (MeetManager.getInstance().getAudioControl() != null) {
			MeetManager.getInstance().getAudioControl().mute(null);
		} else {
			Log.i(TAG, "muteMyself: send mute request to biz.");
			if (view != null) {
				view.showLoading();
			}
			List<Participant> members = new ArrayList<>();
			members.add(getMeetUser());
			MeetManager.getInstance().muteParticipants(members, new MeetCallback<Void>() {
				@Override
				public void onFailed(MeetError error) {
					if (view != null) {
						view.hideLoading();
					}
				}

				@Override
				public void onCompleted(Void info) {
					if (view != null) {
						view.hideLoading();
					}
				}
			});
		}
	}

	@Override
	public void startShareFile(Uri uri) {
		Log.d(TAG, "startShareFile() uri={}", uri);
		if (uri == null) {
			if (view != null) {
				view.showToast("The file uri is empty!");
			}
			return;
		}
		if (view != null) {
			view.showLoading();
		}
		MeetManager.getInstance().shareFile(uri, new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				Log.e(TAG, "startShareFile() onFailed: error={}", error);
				if (view != null) {
					view.hideLoading();
					if (error.getErrorCode() == 775) {
						view.showWarning();
					}
					view.showJoinError(error.getErrorCode(), error.getMessage());
				}
			}

			@Override
			public void onCompleted(Void info) {
				Log.d(TAG, "startShareFile() onCompleted");
				if (view != null) {
					view.hideLoading();
				}
			}
		});
	}

	@Override
	public void stopSharing(boolean fileShare) {
		MeetManager.getInstance();
		if (!MeetManager.isInProgress()) {
			Log.w(TAG, "stopSharing(), meet not in progress!");
			return;
		}
		if (view != null) {
			view.showLoading();
		}
		if (fileShare) {
			MeetManager.getInstance().stopFileShare(new MeetCallback<Void>() {
				@Override
				public void onFailed(MeetError error) {
					Log.e(TAG, "stopFileShare(), code={}, message={}",
							error.getErrorCode(), error.getMessage());
					if (view != null) {
						view.hideLoading();
						if (519 == error.getErrorCode()) {
							view.showToast(AppContext.getString(Strings.meet_failed_to_stop_file_share));
						}
					}
				}

				@Override
				public void onCompleted(Void info) {
					if (view != null) {
						view.hideLoading();
						view.onShareStopped();
					}
				}
			});
		} else {
			MeetManager.getInstance().stopShare(new MeetCallback<Void>() {

				@Override
				public void onFailed(MeetError error) {
					Log.e("LiveMeetPresenterImpl", "onFailed error=" + error);
					if (view != null) {
						view.hideLoading();
					}
				}

				@Override
				public void onCompleted(Void info) {
					if (view != null) {
						view.hideLoading();
						view.hideChatBadge();
					}
				}
			});
		}
	}

	@Override
	public List listFilesFor(BinderPage node) {
		// Delegates to AttachmentHelper, passing this presenter as the BinderFileProvider.
		return AttachmentHelper.listFiles(this, node);
	}

	@Override
	public String getBoardId() {
		Board object = MeetManager.getInstance().getBinder();
		if (object != null) {
			return object.getBoardId();
		}
		return null;
	}

	@Override
	public void onMembersRemovedData(List<BoardUser> members) {
		// removeAll removes every entry of teams that equals one in members.
		teams.removeAll(members);
	}

	@Override
	public void onMembersLoaded(List<BoardUser> data) {
		// Appends without clearing; only subscribeTeams clears the list.
		teams.addAll(data);
	}

	/**
	 * Member updates are ignored, and teams keeps its current entries.
	 */
	@Override
	public void onMembersUpdated(List<BoardUser> members) {
	}

	/**
	 * Counts SessionRoster participants whose invite state is JOINED, skipping hosts when
	 * includeHost is false; other Participant types are not counted. Example: a joined host, two
	 * joined guests and one waiting give 3 with the host and 2 without.
	 */
	private int countJoinedParticipants(boolean includeHost) {
		int joinedCount = 0;
		MeetManager manager = MeetManager.getInstance();
		List<Participant> participants = manager.getParticipants();
		if (participants != null) {
			for (Participant participant : participants) {
				if (participant instanceof SessionRoster) {
					if (!includeHost && ((SessionRoster) participant).isHost()) {
						continue;
					}
					if (((SessionRoster) participant).getInviteState() == SessionRoster.InviteResponse.JOINED) {
						joinedCount++;
					}
				}
			}
		}
		return joinedCount;
	}

	/**
	 * Records non-empty user IDs, builds the invite request and sends it with a message formatted
	 * with the host name. Success tells the view and the call session if there is one; failure
	 * also goes to UserCapUtil. A null list does nothing.
	 */
	public void inviteContacts(List<ContactInfo> contacts) {
		if (contacts == null) {
			return;
		}
		for (ContactInfo contact : contacts) {
			if (!TextUtils.isEmpty(contact.getUserId())) {
				contactIds.add(contact.getUserId());
			}
		}
		InviteRequest params = buildInviteParams(contacts);
		String message = AppContext.format(Strings.meet_invitation_message, MeetManager.getInstance().getHostName());
		MeetManager.getInstance().inviteUsers(params, message, new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				UserCapUtil.handleError(error.getErrorCode());
				if (view != null) {
					view.showInviteError(error.getErrorCode(), error.getMessage());
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.onInviteSent();
				}
				if (callSession != null) {
					callSession.notifyInvited();
				}
			}
		});
	}

	@Override
	public void startSharing() {
		if (view != null) {
			view.showLoading();
		}
		MeetManager.getInstance().startSharing(new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				if (view != null) {
					view.hideLoading();
					view.showJoinError(error.getErrorCode(), error.getMessage());
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.hideLoading();
					view.onSharingStarted(2);
				}
			}
		});
	}

	@Override
	public void resumeSession() {
		MeetState.AppState state = getAppState();
		if (state == MeetState.AppState.PAUSED) {
			MeetManager.getInstance().setAppState(MeetState.AppState.RESUMED);
		} else if (state != MeetState.AppState.STARTED) {
			MeetManager.getInstance().setAppState(MeetState.AppState.STARTED);
		}
	}

	@Override
	public void pauseSession() {
		// Always sets PAUSED, whatever the current state is.
		MeetManager.getInstance().setAppState(MeetState.AppState.PAUSED);
	}

	@Override
	public boolean isSpeaking() {
		return MeetManager.getInstance().isSpeaking();
	}

	@Override
	public boolean isOtherVideoStarted() {
		return MeetManager.getInstance().isOtherVideoStarted();
	}

	@Override
	public void setAudioEnabled(boolean enabled) {
		// Has no effect without a local audio control.
		IRtcAudio audio = MeetManager.getInstance().getAudioControl();
		if (audio != null) {
			audio.setEnabled(enabled);
		}
	}

	@Override
	public void setMeetTitle(final String value) {
		if (StringChecks.isBlank(value)) {
			if (view != null) {
				view.showToast("The file Path is empty!");
			}
			return;
		}
		if (view != null) {
			view.showLoading();
		}
		MeetManager.getInstance().setMeetTitle(value, new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				Log.e(TAG, "onFailed: error={}", error);
				if (view != null) {
					view.hideLoading();
					// Error 775 shows the warning and also the join error, as in startShareFile.
					if (error.getErrorCode() == 775) {
						view.showWarning();
					}
					view.showJoinError(error.getErrorCode(), error.getMessage());
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.hideLoading();
				}
			}
		});
	}

	@Override
	public void stopCoBrowseSession() {
		if (!MeetManager.isInProgress()) {
			Log.w(TAG, "stop co-browse canceled, meet not in progress!");
			return;
		}
		if (view != null) {
			view.showLoading();
		}
		MeetManager.getInstance().endCoBrowse(new MeetCallback<Void>() {
			@Override
			public void onFailed(MeetError error) {
				Log.d(TAG, "stop co-browse failed, code={}, msg={}", error.getErrorCode(), error.getMessage());
				if (view != null) {
					view.hideLoading();
				}
			}

			@Override
			public void onCompleted(Void info) {
				if (view != null) {
					view.hideLoading();
				}
			}
		});
	}

	/**
	 * Shows the participants panel while joining, then the notes panel on either result; an error
	 * is also passed to onUserLeft. The second argument to joinAudioCall is always true here.
	 */
	private void joinAudio(boolean isMuted) {
		Log.i(TAG, "joinAudio: isMuted = {}", isMuted);

		if (view != null)
			view.showParticipantsPanel();

		MeetManager.getInstance().joinAudioCall(isMuted, true, new MeetManager.JoinCallback() {

			@Override
			public void onSuccess() {
				if (view != null)
					view.showNotesPanel();
			}

			@Override
			public void onError(MeetError error) {
				if (view != null) {
					view.showNotesPanel();
					view.onUserLeft(error);
				}
			}
		});
	}

	/**
	 * Copies the meet's files into a folder of another binder.
	 */
	@Override
	public void showLoading() {
		if (view != null) {
			view.showLoading();
		}
	}

	@Override
	public void requestPermissions() {
		// The same permission dialog onViewCreate shows for a call session.
		if (view != null && callSession != null) {
			view.showPermissionDialog(callSession.getState());
		}
	}

	@Override
	public void switchCamera() {
		MeetManager.getInstance().switchCamera();
	}

	@Override
	public void reconnect() {
		// Joins the meeting's audio again, as muted as it was.
		joinAudio(MeetManager.getInstance().isMuted());
	}

	@Override
	public void leaveAudio(final MeetCallback<Void> callback) {
		// The callback completes right after leaveAudio returns, without waiting for any later
		// confirmation.
		MeetManager.getInstance().leaveAudio();
		if (callback != null) {
			callback.onCompleted(null);
		}
	}

	@Override
	public void connectToSession(CallSession session, final Call.CallListener listener) {
		// Joins the session's meeting as a call; the listener hears it start.
		MeetManager.getInstance().joinMeet(session.getMeetInfo(), new Callback2<Call>() {
			@Override
			public void onSuccess(Call call) {
				if (listener != null) {
					listener.onCallStarted(call);
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				Log.e(TAG, "connectToSession: errorCode={}, errorMsg={}", errorCode, errorMsg);
			}
		});
	}

	/**
	 * Holds a file service registered on the meet board and copies the meet's files into
	 * meetBinder. Files without pages, or whose parent is deleted, are left out.
	 */
	private class MeetFilesCopier {
		private final BinderFolderService fileService = new AttachmentManagerImpl();
		private final List<Document2> files;
		private final UserBinder meetBinder;

		MeetFilesCopier(Board board, List<Document2> files, UserBinder meetBinder) {
			this.files = files;
			this.meetBinder = meetBinder;
			fileService.registerListeners(board, null, null);
		}

		public void copyTo(Folder folder, ResultCallback<List<Document2>> callback) {
			Log.d(TAG, "run: copying meeting files to another binder.");
			List<Document2> copyable = new ArrayList<>();
			for (Document2 file : files) {
				// Example: of three files, one with no pages and one whose parent is deleted, only
				// the third is copied.
				if (file.getPages() != null && !file.getPages().isEmpty() && !file.getParent().isDeleted()) {
					copyable.add(file);
				}
			}
			// The destination binder is the user board of meetBinder's board.
			fileService.copyFiles(copyable, meetBinder.getBoard().getUserBoard(), folder, callback);
		}
	}

}
