/*
 * Carries the same data as BinderFileTask, with binderId in place of boardId, but typed as a
 * ResultCallback. Every field is public, final and assigned once in the constructor.
 */
package app.interactor;

import java.util.List;

import app.model2.MediaItem;
import app.content.FileContent;

public final class BinderFileUploadTask implements ResultCallback {
   public final BinderRepository repository;
   public final MediaItem file;
   public final String binderId;
   public final String binderName;
   /**
    * members and callback are raw types, so their element and result types go unchecked at compile
    * time.
    */
   public final List members;
   public final FileContent options;
   public final ChatMessage permission;
   public final Callback callback;

   public BinderFileUploadTask(BinderRepository repository, MediaItem file, String binderId, String binderName, List members, FileContent options, ChatMessage permission, Callback callback) {
      this.repository = repository;
      this.file = file;
      this.binderId = binderId;
      this.binderName = binderName;
      this.members = members;
      this.options = options;
      this.permission = permission;
      this.callback = callback;
   }
}
