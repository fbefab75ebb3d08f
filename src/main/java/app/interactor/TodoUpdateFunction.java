package app.interactor;

import java.util.Map;

import app.model2.Folder;
import app.content.FileContent;
import kotlin.jvm.functions.Function1;

public final class TodoUpdateFunction implements Function1 {
   public final FileImportInteractorImpl service;
   public final String binderId;
   public final Folder request;
   public final String userId;
   public final String sessionId;
   public final long startTime;
   public final long endTime;
   public final String title;
   public final Map options;
   public final boolean important;
   public final ResultCallback callback;

   public TodoUpdateFunction(FileImportInteractorImpl service, String binderId, Folder request, String userId, String sessionId, long startTime, long endTime, String title, Map options, boolean important, ResultCallback callback) {
      this.service = service;
      this.binderId = binderId;
      this.request = request;
      this.userId = userId;
      this.sessionId = sessionId;
      this.startTime = startTime;
      this.endTime = endTime;
      this.title = title;
      this.options = options;
      this.important = important;
      this.callback = callback;
   }

   @Override
   public final Object invoke(Object content) {
      // The content is cast to FileContent, which throws ClassCastException for any other type.
      // Whatever the static method returns is passed back unchanged.
      return FileImportInteractorImpl.runDeferredCreateLocationFile(this.service, this.binderId, this.request, this.userId, this.sessionId, this.startTime, this.endTime, this.title, this.options, this.important, this.callback, (FileContent)content);
   }
}
