/*
 * Bundles the repository, file, binder identity, members, permission and callback of a binder file
 * upload into one immutable object typed as an UploadListener.
 */
package app.interactor;

import app.upload.UploadListener;
import app.content.FileContent;
import app.model2.MediaItem;

import java.util.List;

public final class BinderFileTask implements UploadListener {
   public final BinderRepository repository;
   public final FileContent options;
   public final MediaItem file;
   public final String binderName;
   public final String boardId;
   /**
    * members and callback are raw types, so their element and result types are not checked by the
    * compiler.
    */
   public final List members;
   public final ChatMessage permission;
   public final Callback callback;

   public BinderFileTask(BinderRepository repository, FileContent options, MediaItem file, String binderName, String boardId, List members, ChatMessage permission, Callback callback) {
      this.repository = repository;
      this.options = options;
      this.file = file;
      this.binderName = binderName;
      this.boardId = boardId;
      this.members = members;
      this.permission = permission;
      this.callback = callback;
   }
}
