/*
 * Creates files on a board by building CREATE_FILE and UPLOAD_ORIGINAL_FILE requests, sending them
 * through the SDK client and turning each reply into a Document2 for the caller's ResultCallback.
 * A create or upload call made without content can first go through a permission check by the
 * listener set with addListener, then through a content upload by the ContentUploader set with
 * setDestinationBinder. When no uploader is set, an allowed check re-enters the same method
 * directly with the built content; otherwise the uploader receives a task holding a copy of that
 * content and the original arguments, or, on the deferral path, a block that re-enters. Calls that
 * cannot finish at once return a pending Response for the request id, and a block stored with
 * putDeferredRequest is dispatched with the final response. setBinder must be called before any
 * create or upload call.
 */
package app.interactor;

import core.AppContext;
import app.callbacks.DeferredGeotagBlock;
import app.client.SdkClient;
import app.chat.ChatInteractor;
import app.chat.CheckCallback;
import app.upload.ContentUploader;
import app.content.FileContent;
import app.content.FileContentImpl;
import app.files.FileInfo;
import kotlin.jvm.functions.Function1;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Folder;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import fileupload.UploadingFileManager;
import files.FileUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one board, an optional destination board, a permission checker and a content uploader as
 * mutable state shared by every entry point; the permission callbacks read these fields when they
 * run, not when the call started.
 */
public class FileImportInteractorImpl implements FileInteractor {
	private static final String TAG = "FileImportInteractorImpl";

	/**
	 * Blocks registered by request id through putDeferredRequest; each is removed the first time
	 * completeDeferredRequestIfExists sees its id, so it is dispatched at most once, and release
	 * empties the map.
	 */
	private Map<String, DeferredGeotagBlock> deferredRequests = new HashMap<>();

	/**
	 * Permission checker; when set, entry points that have a check step ask it before building a
	 * request for calls made without content. Cleared by release.
	 */
	private ChatInteractor fileChecker;
	/**
	 * Board whose id goes into every request and into each Document2 built from a reply; every
	 * create and upload method throws IllegalStateException while it is null.
	 */
	private Board binder;
	private SdkClient requestSender;
	private ContentUploader contentUploader;
	/**
	 * Board given to the content uploader in place of binder when binder is temporary; set
	 * together with contentUploader.
	 */
	private Board destinationBinder;

	/**
	 * Only the SDK client comes from the global context; board, checker and uploader stay null
	 * until their setters are called.
	 */
	public FileImportInteractorImpl() {
		requestSender = AppContext.getSdkClient();
	}

	/**
	 * Drops the checker and uploader and forgets all pending blocks; the boards and the SDK client
	 * are kept, so later calls skip both the check and the upload steps and send direct requests.
	 */
	@Override
	public void release() {
		fileChecker = null;
		contentUploader = null;
		deferredRequests.clear();
	}

	@Override
	public void addListener(ChatInteractor listener) {
		this.fileChecker = listener;
	}

	@Override
	public void setBinder(Board binder) {
		// Takes effect for all later requests, including re-entered calls still waiting on a check
		// or upload, which read the field when they run.
		this.binder = binder;
	}

	/**
	 * A non-null contentUploader is what turns on the upload step in every entry point, through
	 * shouldDefer and the permission callbacks.
	 */
	@Override
	public void setDestinationBinder(Board binder, ContentUploader contentUploader) {
		this.destinationBinder = binder;
		this.contentUploader = contentUploader;
	}

	/**
	 * Asks the server for a fresh upload feed id and upload file id and writes them into feed on
	 * success. The fields are filled from the send callback, so a caller that reads them right
	 * after this returns, as buildUploadResourceRequest does, sees them only if the callback ran
	 * before sendRequest returned. A non-success status or missing data leaves feed unchanged.
	 * Requires binder to be set.
	 */
	@Override
	public void removeListener(UploadInfo feed) {
		if (feed == null) {
			Log.w(TAG, "<feed> cannot be null!");
			return;
		}

		Request req = new Request("GET_UPLOAD_FEED_ID");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());

		Log.i(TAG, "generateUploadFileFeed(), req={}", req);
		// errorCode is not read; every status other than SUCCESS is ignored.
		requestSender.sendRequest(req, (response, errorCode) -> {
			if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
				ResponseData data = response.getData();
				if (data != null) {
					feed.uploadId = data.getString("upload_feed_id");
					feed.uploadFileId = data.getString("upload_file_id");
				}
			}
		});
	}

	/**
	 * Uploads a local file by path. With a checker and no content it returns right after starting
	 * the check; with an uploader and no content it goes through submitWithContent; otherwise it
	 * sends UPLOAD_ORIGINAL_FILE and returns the client's response, or null when no upload ids
	 * could be obtained.
	 */
	@Override
	public Response uploadResourceFile(String requestId, final Folder folder, final String path,
	                                   final String name, final boolean shouldPost,
	                                   FileContent content, final ResultCallback<Document2> callback) {

		if (binder == null) {
			throw new IllegalStateException("Please call init() first!");
		}

		if (TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("<path> must not be empty!");
		}

		// Set by the re-entered call. It is non-null at the return below only when the checker and
		// the nested call both finished before checkPermissions returned.
		AtomicReference<Response> result = new AtomicReference<>(null);

		// Only a call without content is checked; the re-entered call passes newContent, so it
		// skips both this branch and shouldDefer and goes straight to the request.
		if (fileChecker != null && content == null) {
			// Size and name come from the file at path; a failure to read the size is logged and
			// leaves the default size.
			final FileContent newContent = createFileContentWithPath(path);
			fileChecker.checkPermissions(newContent, new CheckCallback() {
				@Override
				public void onResult(final boolean isAllowed) {
					Log.i(TAG, "uploadResourceFile(), result={}", isAllowed);
					if (isAllowed) {
						// Runs only when no uploader is set; it re-enters with the checked
						// content, stores the nested response and hands it to any block registered
						// under requestId.
						Runnable runnable = () -> {
							Response response = uploadResourceFile(requestId, folder, path, name, shouldPost, newContent, callback);
							result.set(response);
							completeDeferredRequestIfExists(requestId, response);
						};
						// contentUploader is read when the check answers. The cast holds because
						// newContent came from newFileContent. A failure to copy or start the
						// upload is only logged, and the caller keeps the pending response it
						// already got.
						if (contentUploader != null) {
							try {
								FileContentImpl contentCopy = ((FileContentImpl) newContent).copy();
								contentUploader.upload(
										getContentBinder(),
										newContent,
										new AsyncTaskImpl(FileImportInteractorImpl.this, contentCopy, requestId, folder, path, name, shouldPost, callback, result));
							} catch (Exception e) {
								Log.w(TAG, "", e);
							}
						} else {
							runnable.run();
						}
					} else {
						// A denied check reports 403 and sends nothing; with a null callback the
						// denial produces no callback.
						if (callback != null) {
							callback.onError(403, "file not allowed");
						}
					}
				}
			});
			return result.get() == null ? Response.createPending(requestId) : result.get();
		}

		// Reached with no checker, an uploader set and null content: a new File-type content is
		// uploaded first and the block re-enters with it; false is passed as the done flag.
		if (shouldDefer(content)) {
			return submitWithContent(requestId, newFileContent(), newContent -> deferUploadResourceFile(requestId, folder, path, name, shouldPost, callback, newContent), false);
		}

		// Null means the upload ids were not obtained; the caller gets null instead of a response
		// and the callback is not called.
		Request request = buildUploadResourceRequest(requestId, folder, path, name, shouldPost, content);
		if (request == null) {
			return null;
		}

		Log.i(TAG, "uploadResourceFile(), req={}", request);
		// The handler ignores the callback's second argument and reads only the response.
		return requestSender.sendRequest(request, (response, errorCode) -> handleResourceUploadResponse(callback, response, errorCode));
	}

	/**
	 * True only when an uploader exists and the caller supplied no content; the content passed by
	 * a re-entered call makes this false, which ends the re-entry.
	 */
	private boolean shouldDefer(FileContent newContent) {
		return contentUploader != null && newContent == null;
	}

	/**
	 * Returns null when either upload id is empty after removeListener; otherwise the request
	 * reuses a non-empty requestId or gets a random UUID. custom_info is added only when content
	 * is non-null, enabled and has non-empty custom info, and the supress_feed flag carries
	 * shouldPost as given.
	 */
	private Request buildUploadResourceRequest(String requestId, Folder folder, String path, String name, boolean shouldPost, FileContent content) {
		UploadInfo uploadInfo = new UploadInfo();
		// Fills uploadInfo from the GET_UPLOAD_FEED_ID reply through its send callback; the check
		// below reads the fields immediately afterwards.
		removeListener(uploadInfo);

		Log.i(TAG, "uploadResourceFile(), uploadId={}, uploadFileId={}", uploadInfo.uploadId, uploadInfo.uploadFileId);

		if (TextUtils.isEmpty(uploadInfo.uploadId) || TextUtils.isEmpty(uploadInfo.uploadFileId)) {
			Log.w(TAG, "uploadResourceFile(), generate upload id failed.");
			return null;
		}

		Request req = new Request("UPLOAD_ORIGINAL_FILE");
		if (!TextUtils.isEmpty(requestId)) {
			Log.d(TAG, "uploadResourceFile: request id is existing.");
			req.setRequestId(requestId);
		} else {
			req.setRequestId(UUID.randomUUID().toString());
		}
		req.setBinderId(binder.getId());
		req.setFeed(true);
		req.put("path", path);
		// A null name is sent as an empty string rather than left out.
		req.put("name", name == null ? "" : name);
		req.put("upload_id", uploadInfo.uploadId);
		req.put("upload_file_id", uploadInfo.uploadFileId);

		if (folder != null) {
			req.setFolderId(folder.getId());
		}

		if (content != null && content.isEnabled() && !TextUtils.isEmpty(content.getCustomInfo())) {
			req.put("custom_info", content.getCustomInfo());
		}

		req.putFlag("supress_feed", shouldPost);

		return req;
	}

	/**
	 * Same three-way flow as uploadResourceFile for a content Uri: the check uses the size and
	 * file name from FileInfo, and the request carries the Uri string as its path plus a
	 * use_file_descriptor flag.
	 */
	@Override
	public Response uploadUriFile(String requestId, Folder folder, Uri uri, String name, boolean shouldPost,
								  FileContent content, ResultCallback<Document2> callback) {
		if (binder == null) {
			throw new IllegalStateException("Please call init() first!");
		}

		if (uri == null) {
			throw new IllegalArgumentException("invalid uri!");
		}

		// Resolved on every call, including the re-entered one, although only the checker branch
		// reads it.
		FileInfo fileInfo = FileInfo.fromUri(AppContext.getContext(), uri);
		Log.i(TAG, "uploadResourceFile: fileInfo={}", fileInfo);

		AtomicReference<Response> result = new AtomicReference<>(null);

		if (fileChecker != null && content == null) {
			final FileContent newContent = createFileContentWithSize(fileInfo.getSize(), FileUtils.getFileName(fileInfo.getPath()));
			fileChecker.checkPermissions(newContent, new CheckCallback() {
				@Override
				public void onResult(final boolean isAllowed) {
					Log.i(TAG, "uploadResourceFile(), result={}", isAllowed);
					if (isAllowed) {
						Runnable runnable = () -> {
							Response response = uploadUriFile(requestId, folder, uri, name, shouldPost, newContent, callback);
							result.set(response);
							completeDeferredRequestIfExists(requestId, response);
						};
						// The upload task gets a copy of the content and the same result holder
						// this call inspects before it returns.
						if (contentUploader != null) {
							try {
								FileContentImpl contentCopy = ((FileContentImpl) newContent).copy();
								contentUploader.upload(
										getContentBinder(),
										newContent,
										new UriFileAsyncTask(FileImportInteractorImpl.this, contentCopy, requestId, folder, uri, name, shouldPost, callback, result));
							} catch (Exception e) {
								Log.w(TAG, "", e);
							}
						} else {
							runnable.run();
						}
					} else {
						if (callback != null) {
							callback.onError(403, "file not allowed");
						}
					}
				}
			});
			return result.get() == null ? Response.createPending(requestId) : result.get();
		}

		if (shouldDefer(content)) {
			return submitWithContent(requestId, newFileContent(), newContent -> deferUploadUriFile(requestId, folder, uri, name, shouldPost, callback, newContent), false);
		}

		// The Uri string is sent in the path field; the same id, name, folder and custom-info
		// rules apply as for paths.
		Request req = buildUploadResourceRequest(requestId, folder, uri.toString(), name, shouldPost, content);
		if (req == null) {
			return null;
		}

		// Set after the shared builder, so only Uri uploads carry this flag.
		req.putFlag("use_file_descriptor", Boolean.TRUE);

		Log.i(TAG, "uploadResourceFile(), req={}", req);
		return requestSender.sendRequest(req, (response, errorCode) -> handleUriUploadResponse(callback, response, errorCode));
	}

	/**
	 * Fresh content of type File; every content built in this class starts here, so the
	 * FileContentImpl casts elsewhere hold.
	 */
	private static FileContent newFileContent() {
		FileContentImpl content = new FileContentImpl();
		content.setType(FileContent.Type.File);
		return content;
	}

	/**
	 * Creates a blank whiteboard file. It has no permission step: with an uploader and no content
	 * it defers through sendWithDeferral and returns, otherwise it sends CREATE_FILE at once. It
	 * returns nothing, so results reach the caller only through callback.
	 */
	@Override
	public void createWhiteboardFile(final Folder folder, int width, int height, String name,
	                                 final boolean shouldPost, FileContent content, final
	                                 ResultCallback<Document2> callback) {
		if (binder == null) {
			throw new IllegalStateException("Please call init() first!");
		}

		if (shouldDefer(content)) {
			sendWithDeferral(newFileContent(), (newContent) -> deferCreateWhiteboardFile(folder, width, height, name, shouldPost, callback, newContent));
			return;
		}

		Request req = new Request("CREATE_FILE");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());
		// The secure flag is set only when the client reports a valid session for this board.
		if (requestSender.isSessionValid(binder.getId())) {
			req.setSecure(true);
		}
		req.put("type", "whiteboard");
		// Each zero dimension falls back on its own: width 0 with height 500 sends 768 by 500;
		// negative values pass through unchanged.
		req.put("width", width == 0 ? 768 : width);
		req.put("height", height == 0 ? 1024 : height);
		req.put("name", name == null ? "" : name);

		if (folder != null) {
			req.setFolderId(folder.getId());
		}

		req.putFlag("supress_feed", shouldPost);

		if (content != null && content.isEnabled() && !TextUtils.isEmpty(content.getCustomInfo())) {
			req.put("custom_info", content.getCustomInfo());
		}

		Log.i(TAG, "createWhiteboardFile(), req={}", req);
		Response res = requestSender.sendRequest(req, (response, errorCode) -> handleWhiteboardResponse(callback, response, errorCode));

		// Records the file id from the immediate reply, when it already has one, with
		// UploadingFileManager against this request; this reads data from the returned response,
		// so sendRequest must return a non-null one.
		saveFileIdFromResponse(req, res);
	}

	/**
	 * Void form of submitWithContent: uploads the content with an AsyncTaskHelperImpl holding a
	 * copy and block, and returns nothing, so a failure to copy or start the upload only reaches
	 * the log.
	 */
	private void sendWithDeferral(FileContent newContent, Function1<FileContent, Void> block) {
		try {
			FileContentImpl contentCopy = ((FileContentImpl) newContent).copy();
			contentUploader.upload(getContentBinder(), newContent, new AsyncTaskHelperImpl(contentCopy, block));
		} catch (Exception e) {
			Log.w(TAG, "", e);
		}
	}

	/**
	 * Creates a web note from a local path. Its check and deferral paths re-enter with content but
	 * keep no result holder and call no registered block, since the method returns void.
	 */
	@Override
	public void createWebNote(final Folder folder, final String path, String name, int width,
	                          int height, String refUrl, final boolean shouldPost, FileContent content,
	                          int editorType, final ResultCallback<Document2> callback) {
		if (binder == null) {
			throw new IllegalStateException("Please call init() first!");
		}

		if (TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("<path> must not be empty!");
		}

		if (fileChecker != null && content == null) {
			final FileContent newContent = createFileContentWithPath(path);
			fileChecker.checkPermissions(newContent, new CheckCallback() {
				@Override
				public void onResult(final boolean isAllowed) {
					Log.i(TAG, "createWebNote(), result={}", isAllowed);
					if (isAllowed) {
						// Re-enters directly only when no uploader is set; with an uploader all
						// arguments go to a CommentFeedItem task instead.
						Runnable runnable = () -> createWebNote(folder, path, name, width, height, refUrl, shouldPost, newContent, editorType, callback);
						if (contentUploader != null) {
							try {
								FileContentImpl contentCopy = ((FileContentImpl) newContent).copy();
								contentUploader.upload(
										getContentBinder(),
										newContent,
										new CommentFeedItem(FileImportInteractorImpl.this, contentCopy, folder, path, name, width, height,
												refUrl, shouldPost, editorType, callback));
							} catch (Exception e) {
								Log.w(TAG, "", e);
							}
						} else {
							runnable.run();
						}
					} else {
						if (callback != null) {
							callback.onError(403, "file not allowed");
						}
					}
				}
			});
			return;
		}

		if (shouldDefer(content)) {
			sendWithDeferral(newFileContent(), (newContent) -> deferCreateWebNote(folder, path, name, width, height, refUrl, shouldPost, editorType, callback, newContent));
			return;
		}

		Request req = new Request("CREATE_FILE");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());
		if (requestSender.isSessionValid(binder.getId())) {
			req.setSecure(true);
		}
		req.put("type", "web");
		req.put("path", path);
		req.put("name", name == null ? "" : name);

		// -1 means no editor type; any other value, 0 included, is sent.
		if (editorType != -1) {
			req.put("editor_type", editorType);
		}

		if (content != null && content.isEnabled() && !TextUtils.isEmpty(content.getCustomInfo())) {
			req.put("custom_info", content.getCustomInfo());
		}

		if (folder != null) {
			req.setFolderId(folder.getId());
		}

		req.putFlag("supress_feed", shouldPost);

		Log.i(TAG, "createWebNote(), req={}", req);
		requestSender.sendRequest(req, (response, errorCode) -> handleWebNoteResponse(callback, response, errorCode));
	}

	/**
	 * Creates an image file from a local path and returns the client's response, or a pending
	 * response while a check or content upload is outstanding. The request is a feed request and
	 * carries thumbnail and original paths only when they are non-empty.
	 */
	@Override
	public Response createImageFile(final String requestId, final Folder folder, final String path,
	                                String name, final long width, final long height, String thumbnailPath,
	                                String unmodifiedPath, final boolean shouldPost, FileContent content,
	                                final ResultCallback<Document2> callback) {
		Log.d(TAG, "createImageFile()");
		if (binder == null) {
			throw new IllegalStateException("Please call init() first!");
		}

		if (TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("<path> must not be empty!");
		}

		AtomicReference<Response> result = new AtomicReference<>(null);

		if (fileChecker != null && content == null) {
			final FileContent newContent = createFileContentWithPath(path);
			fileChecker.checkPermissions(newContent, new CheckCallback() {
				@Override
				public void onResult(final boolean isAllowed) {
					Log.i(TAG, "createImageFile(), result={}", isAllowed);
					if (isAllowed) {
						// On re-entry the nested response is stored and also dispatched to any
						// block registered under requestId.
						Runnable runnable = () -> {
							Response res = createImageFile(requestId, folder, path, name, width, height, thumbnailPath, unmodifiedPath, shouldPost, newContent, callback);
							result.set(res);
							completeDeferredRequestIfExists(requestId, res);
						};
						if (contentUploader != null) {
							try {
								FileContentImpl contentCopy = ((FileContentImpl) newContent).copy();
								contentUploader.upload(
										getContentBinder(),
										newContent,
										new CommentTask(FileImportInteractorImpl.this, contentCopy, requestId, folder, path, name, width,
												height, thumbnailPath, unmodifiedPath, shouldPost, callback, result));
							} catch (Exception e) {
								Log.w(TAG, "", e);
							}
						} else {
							runnable.run();
						}
					} else {
						if (callback != null) {
							callback.onError(403, "file not allowed");
						}
					}
				}
			});
			return result.get() == null ? Response.createPending(requestId) : result.get();
		}

		if (shouldDefer(content)) {
			// The block yields null, because deferCreateImageFile drops the nested response.
			return submitWithContent(requestId, newFileContent(), (newContent) -> deferCreateImageFile(requestId, folder, path, name, width, height, thumbnailPath, unmodifiedPath, shouldPost, callback, newContent), false);
		}

		// true marks a feed request; createLocationFile passes false.
		Request req = buildCreateFileRequest(requestId, true);
		req.put("type", "image");
		req.put("width", width);
		req.put("height", height);
		req.put("path", path);
		req.put("name", name == null ? "" : name);

		if (!TextUtils.isEmpty(thumbnailPath)) {
			req.put("thumbnail_path", thumbnailPath);
		}

		if (content != null && content.isEnabled() && !TextUtils.isEmpty(content.getCustomInfo())) {
			req.put("custom_info", content.getCustomInfo());
		}

		if (folder != null) {
			req.setFolderId(folder.getId());
		}

		// unmodifiedPath is sent under original_path only when non-empty.
		if (!TextUtils.isEmpty(unmodifiedPath)) {
			req.put("original_path", unmodifiedPath);
		}

		req.putFlag("supress_feed", shouldPost);

		Log.i(TAG, "createImageFile(), req={}", req);
		Response res = requestSender.sendRequest(req, (response, errorCode) -> handleImageFileResponse(callback, response, errorCode));
		saveFileIdFromResponse(req, res);
		return res;
	}

	@Override
	public Response createLocationFile(String requestId, Folder folder, String path, String name,
	                                   long width, long height, String previewPath,
	                                   Map<String, String> customInfo, boolean shouldPost,
	                                   FileContent content, ResultCallback<Document2> callback) {
		if (binder == null) {
			throw new IllegalStateException("Please call init() first!");
		}

		if (TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("<path> must not be empty!");
		}

		AtomicReference<Response> result = new AtomicReference<>(null);

		if (fileChecker != null && content == null) {
			final FileContent newContent = createFileContentWithPath(path);
			fileChecker.checkPermissions(newContent, new CheckCallback() {
				@Override
				public void onResult(final boolean isAllowed) {
					Log.i(TAG, "createLocationFile(), result={}", isAllowed);
					if (isAllowed) {
						Runnable runnable = () -> {
							Response res = createLocationFile(requestId, folder, path, name, width, height, previewPath, customInfo, shouldPost, newContent, callback);
							result.set(res);
							completeDeferredRequestIfExists(requestId, res);
						};
						if (contentUploader != null) {
							try {
								FileContentImpl contentCopy = ((FileContentImpl) newContent).copy();
								contentUploader.upload(
										getContentBinder(),
										newContent,
										new PendingRequest(FileImportInteractorImpl.this, contentCopy, requestId, folder, path, name, width, height, previewPath, customInfo, shouldPost, callback, result));
							} catch (Exception e) {
								Log.w(TAG, "", e);
							}
						} else {
							runnable.run();
						}
					} else {
						if (callback != null) {
							callback.onError(403, "file not allowed");
						}
					}
				}
			});
			return result.get() == null ? Response.createPending(requestId) : result.get();
		}

		if (shouldDefer(content)) {
			return submitWithContent(requestId, newFileContent(), new TodoUpdateFunction(FileImportInteractorImpl.this, requestId, folder, path, name, width, height, previewPath, customInfo, shouldPost, callback), false);
		}

		Request req = buildCreateFileRequest(requestId, false);
		req.put("type", "geo_location");
		req.put("path", path);
		req.put("name", name == null ? "" : name);
		req.put("width", width);
		req.put("height", height);

		if (!TextUtils.isEmpty(previewPath)) {
			req.put("thumbnail_path", previewPath);
		}

		// Each map entry becomes one tag object, so {"lat": "1"} becomes [{"name": "lat",
		// "string_value": "1"}]. An empty map sends an empty list, a null map sends no tags, and
		// the order follows the map's key iteration.
		if (customInfo != null) {
			List<JSONObject> list = new ArrayList<>();
			Set<String> keys = customInfo.keySet();
			try {
				for (String key : keys) {
					JSONObject obj = new JSONObject();
					obj.put("name", key);
					obj.put("string_value", customInfo.get(key));
					list.add(obj);
				}
			} catch (JSONException e) {
				Log.w(TAG, "", e);
			}
			req.put("tags", list);
		}

		if (folder != null) {
			req.setFolderId(folder.getId());
		}

		if (content != null && content.isEnabled() && !TextUtils.isEmpty(content.getCustomInfo())) {
			req.put("custom_info", content.getCustomInfo());
		}

		req.putFlag("supress_feed", shouldPost);

		Log.i(TAG, "createLocationFile(), req={}", req);
		Response res = requestSender.sendRequest(req, (response, errorCode) -> handleLocationFileResponse(callback, response, errorCode));
		saveFileIdFromResponse(req, res);
		return res;
	}

	/**
	 * Creates a clip as a CREATE_FILE of type note with media length, background and thumbnail,
	 * and returns nothing. Check and deferral paths re-enter with content; with an uploader the
	 * check path hands its arguments to a CommentSyncTask.
	 */
	@Override
	public void createVideoFile(Folder folder, String path, String name, long width, long height,
	                            String backgroundPath, String thumbnailPath, long duration,
	                            boolean shouldPost, FileContent content,
	                            ResultCallback<Document2> callback) {
		if (binder == null) {
			throw new IllegalStateException("Please call init() first!");
		}

		if (TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("<path> must not be empty!");
		}

		if (fileChecker != null && content == null) {
			final FileContent newContent = createFileContentWithPath(path);
			fileChecker.checkPermissions(newContent, new CheckCallback() {
				@Override
				public void onResult(final boolean isAllowed) {
					Log.i(TAG, "createVideoFile(), result={}", isAllowed);
					if (isAllowed) {
						Runnable runnable = () -> createVideoFile(folder, path, name, width, height, backgroundPath, thumbnailPath, duration, shouldPost, newContent, callback);
						if (contentUploader != null) {
							try {
								FileContentImpl contentCopy = ((FileContentImpl) newContent).copy();
								contentUploader.upload(
										getContentBinder(),
										newContent,
										new CommentSyncTask(FileImportInteractorImpl.this, contentCopy, folder, path, name, width, height, backgroundPath, thumbnailPath, duration, shouldPost, callback));
							} catch (Exception e) {
								Log.w(TAG, "", e);
							}
						} else {
							runnable.run();
						}
					} else {
						if (callback != null) {
							callback.onError(403, "file not allowed");
						}
					}
				}
			});
			return;
		}

		if (shouldDefer(content)) {
			sendWithDeferral(newFileContent(), (newContent) -> deferCreateClipFile(folder, path, name, width, height, backgroundPath, thumbnailPath, duration, shouldPost, callback, newContent));
			return;
		}

		Request req = new Request("CREATE_FILE");
		req.setRequestId(UUID.randomUUID().toString());
		req.setBinderId(binder.getId());
		if (requestSender.isSessionValid(binder.getId())) {
			req.setSecure(true);
		}
		// A feed request, like uploads and images; whiteboards, web notes, URLs and locations are
		// not.
		req.setFeed(true);
		req.put("type", "note");
		req.put("path", path);

		applyFileAttributes(req, folder, name, width, height, backgroundPath, thumbnailPath, duration, shouldPost, content);

		Log.i(TAG, "createClipFile(), req={}", req);
		Response res = requestSender.sendRequest(req, (response, errorCode) -> handleClipFileResponse(callback, response, errorCode));
		saveFileIdFromResponse(req, res);
	}

	/**
	 * Creates a file that refers to refUrl, with no permission step. asyncCall chooses between
	 * returning the client's response and returning a pending response whose final result also
	 * goes to the block registered under requestId; it is passed through the deferral as the done
	 * flag.
	 */
	@Override
	public Response createUrlFile(String requestId, final Folder folder, final String refUrl, String name,
	                              boolean shouldPost, FileContent content, boolean asyncCall,
	                              final ResultCallback<Document2> callback) {
		if (binder == null) {
			throw new IllegalStateException("Please call init() first!");
		}

		if (TextUtils.isEmpty(refUrl)) {
			throw new IllegalArgumentException("<url> must not be empty!");
		}

		if (shouldDefer(content)) {
			return submitWithContent(requestId, newFileContent(), newContent -> deferCreateUrlFile(requestId, folder, refUrl, name, shouldPost, asyncCall, callback, newContent), asyncCall);
		}

		Request req = new Request("CREATE_FILE");
		if (!TextUtils.isEmpty(requestId)) {
			Log.d(TAG, "createUrlFile: request id is existing.");
			req.setRequestId(requestId);
		} else {
			req.setRequestId(UUID.randomUUID().toString());
		}
		req.setBinderId(binder.getId());
		if (requestSender.isSessionValid(binder.getId())) {
			req.setSecure(true);
		}
		req.put("type", "url");
		req.put("url", refUrl);

		// Unlike the other creators, a null or empty name is left out instead of being sent as an
		// empty string.
		if (!TextUtils.isEmpty(name)) {
			req.put("name", name);
		}

		if (content != null && content.isEnabled() && !TextUtils.isEmpty(content.getCustomInfo())) {
			req.put("custom_info", content.getCustomInfo());
		}

		if (folder != null) {
			req.setFolderId(folder.getId());
		}

		req.putFlag("supress_feed", shouldPost);

		Log.i(TAG, "createUrlFile(), req={}", req);
		return sendUrlRequest(req, callback, asyncCall, requestId);
	}

	/**
	 * Starts a content upload with a DeferredRequest holding block, done, requestId and this
	 * call's result holder, then returns whatever that holder contains once upload returns, or a
	 * pending response for requestId. A failing copy or upload is logged and still yields the
	 * pending response.
	 */
	private Response submitWithContent(String requestId, FileContent content, Function1<FileContent, Response> block, boolean done) {
		AtomicReference<Response> result = new AtomicReference<>(null);
		try {
			FileContentImpl contentCopy = ((FileContentImpl) content).copy();
			contentUploader.upload(
					getContentBinder(),
					content,
					new DeferredRequest(FileImportInteractorImpl.this, contentCopy, done, block, result, requestId));
		} catch (Exception e) {
			Log.w(TAG, "", e);
		}
		return result.get() == null ?
				Response.createPending(requestId) : result.get();
	}

	/**
	 * With done true the response from sendRequest is dropped and a pending response is returned;
	 * the final response reaches both callback and any block under requestId through
	 * handleDeferredResponse. With done false the client's response is returned as is.
	 */
	private Response sendUrlRequest(Request req, final ResultCallback<Document2> callback, boolean done, String requestId) {
		if (done) {
			requestSender.sendRequest(req, (response, errorCode) -> handleDeferredResponse(callback, requestId, response, errorCode));
			return Response.createPending(requestId);
		}

		return requestSender.sendRequest(req, (response, errorCode) -> handleUrlFileResponse(callback, response, errorCode));
	}

	/**
	 * pendingId receives the send callback's second argument and is not read; the callback runs
	 * before the registered block.
	 */
	private void handleDeferredResponse(final ResultCallback<Document2> callback, String requestId, Response response, String pendingId) {
		handleCreateFileResponse(callback, response);
		completeDeferredRequestIfExists(requestId, response);
	}

	/**
	 * Removing before dispatching means a second completion for the same id finds nothing, so each
	 * block runs at most once; an id with no block is a no-op.
	 */
	private void completeDeferredRequestIfExists(String requestId, Response response) {
		Log.d(TAG, "sendDeferredRequest: ");
		DeferredGeotagBlock func = deferredRequests.remove(requestId);
		if (func != null) {
			func.dispatch(response);
		}
	}

	/**
	 * A later block for the same id replaces the earlier one, which then never runs.
	 */
	@Override
	public void putDeferredRequest(String requestId, DeferredGeotagBlock block) {
		Log.d(TAG, "putDeferredRequest: requestId={}", requestId);
		deferredRequests.put(requestId, block);
	}

	/**
	 * Uses neither the board nor the SDK client; cancellation and its result are handed to
	 * UploadingFileManager with callback.
	 */
	@Override
	public void deleteFile(Document2 doc, ResultCallback<Void> callback) {
		UploadingFileManager.INSTANCE.cancelUpload(doc, callback);
	}

	/**
	 * Reads file_id only as a plain string, unlike toBinderFile, which first tries a list.
	 */
	private void saveFileIdFromResponse(Request req, Response res) {
		ResponseData data = res.getData();
		if (data != null) {
			String id = data.getString("file_id");
			Log.d(TAG, "getFileIdFromPendingResponse: id={}", id);
			if (!TextUtils.isEmpty(id)) {
				UploadingFileManager.INSTANCE.putRequestFile(req, id);
			}
		}
	}

	/**
	 * Used for Uri uploads, where size and name come from FileInfo rather than from a File on
	 * disk.
	 */
	private static FileContent createFileContentWithSize(long size, String name) {
		FileContent content = newFileContent();
		((FileContentImpl) content).setSize(size);
		((FileContentImpl) content).setName(name);
		return content;
	}

	/**
	 * Any Throwable from reading the size is logged and the content keeps its default size, so the
	 * check still runs with the file name.
	 */
	private static FileContent createFileContentWithPath(String path) {
		FileContent content = newFileContent();
		try {
			((FileContentImpl) content).setSize(FileUtilsCompat.sizeOf(new File(path)));
		} catch (Throwable e) {
			Log.w(TAG, "createFileContentWithPath: ", e);
		}
		((FileContentImpl) content).setName(FileUtils.getFileName(path));
		return content;
	}

	/**
	 * A null or empty id is replaced with a random UUID; a non-empty one is reused so the response
	 * and any registered block share it.
	 */
	private void applyRequestId(Request req, String requestId) {
		if (!TextUtils.isEmpty(requestId)) {
			Log.d(TAG, "createFileReq: request id is existing.");
			req.setRequestId(requestId);
		} else {
			req.setRequestId(UUID.randomUUID().toString());
		}
	}

	/**
	 * Shared base for image and location requests: id from applyRequestId, board id, secure flag
	 * when the session is valid, and the feed flag only when isFeed is true.
	 */
	private Request buildCreateFileRequest(String requestId, boolean isFeed) {
		Request req = new Request("CREATE_FILE");
		applyRequestId(req, requestId);
		req.setBinderId(binder.getId());
		if (requestSender.isSessionValid(binder.getId())) {
			req.setSecure(true);
		}
		if (isFeed) {
			req.setFeed(true);
		}
		return req;
	}

	// Entry points used by the deferred content callbacks.
	@SuppressWarnings("unused")
	public static Void runDeferredCreateClipFile(FileImportInteractorImpl receiver, Folder folder, String path, String name,
													 long width, long height, String backgroundPath, String thumbnailPath, long duration, boolean shouldPost,
													 ResultCallback<Document2> callback, FileContent newContent) {
		// Static form that lets code holding only the receiver reach the private defer methods;
		// each forwards its arguments unchanged.
		return receiver.deferCreateClipFile(folder, path, name, width, height, backgroundPath, thumbnailPath, duration, shouldPost, callback, newContent);
	}

	/**
	 * customInfo arrives as a raw Map and is passed on as Map<String, String> without a check.
	 */
	@SuppressWarnings("unused")
	public static Response runDeferredCreateLocationFile(FileImportInteractorImpl receiver, String requestId, Folder folder, String path,
													 String name, long width, long height, String previewPath, Map customInfo, boolean shouldPost,
													 ResultCallback<Document2> callback, FileContent newContent) {
		return receiver.deferCreateLocationFile(requestId, folder, path, name, width, height, previewPath, customInfo, shouldPost, callback, newContent);
	}

	@SuppressWarnings("unused")
	public static Response runDeferredCreateImageFile(FileImportInteractorImpl receiver, String requestId, Folder folder, String path,
													 String name, long width, long height, String thumbnailPath, String originalPath, boolean shouldPost,
													 ResultCallback<Document2> callback, FileContent newContent) {
		return receiver.deferCreateImageFile(requestId, folder, path, name, width, height, thumbnailPath, originalPath, shouldPost, callback, newContent);
	}

	/**
	 * Each defer method re-enters its public method with the uploaded content, so shouldDefer is
	 * false on re-entry, and returns null to fit the Function1 block type.
	 */
	private Void deferCreateClipFile(Folder folder, String path, String name, long width, long height,
			String backgroundPath, String thumbnailPath, long duration, boolean shouldPost,
			final ResultCallback<Document2> callback, FileContent newContent) {
			createVideoFile(folder, path, name, width, height, backgroundPath, thumbnailPath, duration, shouldPost, newContent, callback);
		return null;
	}

	private Response deferCreateImageFile(String requestId, Folder folder, String path, String name,
			long width, long height, String thumbnailPath, String originalPath, boolean shouldPost,
			ResultCallback<Document2> callback, FileContent newContent) {
		// The nested Response is dropped; null is returned in its place.
		createImageFile(requestId, folder, path, name, width, height, thumbnailPath, originalPath, shouldPost, newContent, callback);
		return null;
	}

	private Void deferCreateWebNote(Folder folder, String path, String name, int width, int height,
	                                         String refUrl, boolean shouldPost,
	                                         final int editorType,
	                                         final ResultCallback<Document2> callback,
	                                         FileContent newContent) {
		createWebNote(folder, path, name, width, height, refUrl, shouldPost, newContent, editorType, callback);
		return null;
	}

	private Void deferCreateWhiteboardFile(final Folder folder, int width, int height, String name,
	                                                           final boolean shouldPost, final ResultCallback<Document2> callback, FileContent newContent) {
		createWhiteboardFile(folder, width, height, name, shouldPost, newContent, callback);
		return null;
	}

	private Response deferCreateUrlFile(String requestId, final Folder folder, final String refUrl, String name,
	                                        boolean shouldPost, boolean asyncCall,
	                                        final ResultCallback<Document2> callback,
	                                        FileContent newContent) {
		// asyncCall is passed through, so the re-entered call picks the same reply mode as the
		// first one.
		createUrlFile(requestId, folder, refUrl, name, shouldPost, newContent, asyncCall, callback);
		return null;
	}

	private Response deferUploadResourceFile(String requestId, final Folder folder, final String path,
	                                             final String name, final boolean shouldPost,
	                                             final ResultCallback<Document2> callback, FileContent newContent) {
		uploadResourceFile(requestId, folder, path, name, shouldPost, newContent, callback);
		return null;
	}

	private Response deferUploadUriFile(String requestId, Folder folder, Uri uri, String name, boolean shouldPost,
	                                        ResultCallback<Document2> callback, FileContent newContent) {
		uploadUriFile(requestId, folder, uri, name, shouldPost, newContent, callback);
		return null;
	}

	private Response deferCreateLocationFile(String requestId, Folder folder, String path, String name, long width, long height,
			String previewPath, Map<String, String> customInfo, boolean shouldPost,
			ResultCallback<Document2> callback, FileContent newContent) {
		createLocationFile(requestId, folder, path, name, width, height, previewPath, customInfo, shouldPost, newContent, callback);
		return null;
	}

	/**
	 * A temporary board is swapped for the destination board only when one is set; otherwise, and
	 * for any board that is not temporary, the upload targets binder, which must be non-null.
	 */
	private Board getContentBinder() {
		if (binder.isTemp() && destinationBinder != null) {
			Log.i("Geotagging", "getBinderForCustomContent: replaced with destination board.");
			return destinationBinder;
		}
		return binder;
	}

	/**
	 * width, height and media_length are always sent, zero included; thumbnail and background
	 * paths only when non-empty; a null name becomes an empty string.
	 */
	private void applyFileAttributes(Request req, Folder folder, String name, long width, long height, String backgroundPath, String thumbnailPath, long duration, boolean shouldPost, FileContent content) {
		req.put("name", name == null ? "" : name);

		if (!TextUtils.isEmpty(thumbnailPath)) {
			req.put("thumbnail_path", thumbnailPath);
		}

		if (!TextUtils.isEmpty(backgroundPath)) {
			req.put("background_path", backgroundPath);
		}

		req.put("width", width);
		req.put("height", height);
		req.put("media_length", duration);

		if (folder != null) {
			req.setFolderId(folder.getId());
		}

		if (content != null && content.isEnabled() && !TextUtils.isEmpty(content.getCustomInfo())) {
			req.put("custom_info", content.getCustomInfo());
		}

		req.putFlag("supress_feed", shouldPost);
	}

	/**
	 * Gives the same result as toBinderFile for the same arguments.
	 */
	public static Document2 importFileFrom(Response response, Board binder) {
		return toBinderFile(response, binder);
	}

	/**
	 * Returns null when the response has no data or no usable id. A non-empty file_id list wins
	 * over a plain string, and its first element's item_id is used, so a null first element gives
	 * null. Example: data with file_id [{item_id: "f1"}] yields a Document2 with id f1 and the
	 * given board's id.
	 */
	public static Document2 toBinderFile(Response response, Board binder) {
		Document2 item = null;
		ResponseData data = response.getData();
		if (data != null) {
			String fileId;
			List<ResponseData> fileItems = data.getList("file_id");
			if (fileItems != null && !fileItems.isEmpty()) {
				ResponseData fileItem = fileItems.get(0);
				fileId = fileItem == null ? null : fileItem.getString("item_id");
			} else {
				fileId = data.getString("file_id");
			}
			Log.d(TAG, "createBinderFile: id={}", fileId);
			if (!TextUtils.isEmpty(fileId)) {
				item = new Document2();
				item.setId(fileId);
				item.setBoardId(binder.getId());
			}
		}
		return item;
	}

	/**
	 * The type-specific handlers below differ only in name; each drops its third argument and
	 * defers to handleCreateFileResponse.
	 */
	private void handleWhiteboardResponse(final ResultCallback<Document2> callback, Response response, String pendingId) {
		handleCreateFileResponse(callback, response);
	}

	private void handleResourceUploadResponse(final ResultCallback<Document2> callback, Response response, String pendingId) {
		handleCreateFileResponse(callback, response);
	}

	private void handleUriUploadResponse(final ResultCallback<Document2> callback, Response response, String pendingId) {
		handleCreateFileResponse(callback, response);
	}

	private void handleUrlFileResponse(final ResultCallback<Document2> callback, Response response, String pendingId) {
		handleCreateFileResponse(callback, response);
	}

	private void handleWebNoteResponse(final ResultCallback<Document2> callback, Response response, String pendingId) {
		handleCreateFileResponse(callback, response);
	}

	private void handleLocationFileResponse(final ResultCallback<Document2> callback, Response response, String pendingId) {
		handleCreateFileResponse(callback, response);
	}

	private void handleImageFileResponse(final ResultCallback<Document2> callback, Response response, String pendingId) {
		handleCreateFileResponse(callback, response);
	}

	private void handleClipFileResponse(final ResultCallback<Document2> callback, Response response, String pendingId) {
		handleCreateFileResponse(callback, response);
	}

	/**
	 * SUCCESS passes the document, which may be null, to onSuccess. ERROR passes the server code
	 * and message to onError. PENDING reaches onFileDescriptorCompleted only with a non-empty fd and a
	 * PendingCallback; every other case produces no callback.
	 */
	private void handleCreateFileResponse(final ResultCallback<Document2> callback, Response response) {
		Log.d(TAG, "handleCreateFileResponse(), response={}", response);
		Response.ResponseStatus status = response.getStatus();
		ResponseData data = response.getData();
		if (status == Response.ResponseStatus.SUCCESS) {
			// Uses the binder field, not getContentBinder, so the document's board id is the board
			// given to setBinder even when the content went to the destination board.
			Document2 file = toBinderFile(response, binder);
			if (callback != null) {
				callback.onSuccess(file);
			}
		} else if (status == Response.ResponseStatus.ERROR) {
			if (callback != null) {
				callback.onError(response.getErrorCode(), response.getErrorMessage());
			}
		} else if (status == Response.ResponseStatus.PENDING && data != null && !TextUtils.isEmpty(data.getString("fd")) && callback instanceof PendingCallback) {
			// The id passed on is the response's own request id, not the send callback's second
			// argument.
			String pendingId = response.getRequestId();
			((PendingCallback) callback).onFileDescriptorCompleted(pendingId);
		}
	}
}
