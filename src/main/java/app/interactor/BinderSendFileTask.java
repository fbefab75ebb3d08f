/*
 * Immutable bundle of what sending a file with a note to a binder needs: repository, content
 * options, binder id and name, members, note, timestamp, permission and callback. It is typed as
 * an UploadListener.
 */
package app.interactor;

import app.upload.UploadListener;
import app.content.FileContent;

import java.util.List;

public final class BinderSendFileTask implements UploadListener {
   public final BinderRepository repository;
   public final FileContent options;
   public final String binderId;
   public final String binderName;
   public final List members;
   public final String note;
   /**
    * timestamp is a primitive long, so it always has a value. members and callback are raw types.
    */
   public final long timestamp;
   public final ChatMessage permission;
   public final Callback callback;

   public BinderSendFileTask(BinderRepository repository, FileContent options, String binderId, String binderName, List members, String note, long timestamp, ChatMessage permission, Callback callback) {
      this.repository = repository;
      this.options = options;
      this.binderId = binderId;
      this.binderName = binderName;
      this.members = members;
      this.note = note;
      this.timestamp = timestamp;
      this.permission = permission;
      this.callback = callback;
   }
}
