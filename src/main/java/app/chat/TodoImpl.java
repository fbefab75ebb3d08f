package app.chat;

import app.core.UserModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.util.Log;

import java.util.Objects;

import app.model2.FlowItem;
import app.model2.TaskEntity;
import app.model2.TodoItem;

import api.Todo;
import peer.Peer;

public class TodoImpl implements Todo {
    private final TaskEntity record;
    private final Peer creator;
    private final Peer assignee;
    private final String title;
    private final long dueDate;
    private final long createDate;
    private final boolean flag;
    private final boolean completed;


    public TodoImpl(TaskEntity record) {
        this.record = record;
        // A missing creator or assignee stays null instead of being wrapped, so toString prints
        // null for it.
        creator = (record.getCreator() != null) ? new UserModel(record.getCreator()) : null;
        assignee = (record.getAssignee() != null) ? new UserModel(record.getAssignee()) : null;
        title = record.getName();
        dueDate = record.getDueDate();
        createDate = record.getCreatedTime();
        flag = record.isMarked();
        Log.d("Todo", "TodoImpl: mFlag={}", flag);
        completed = record.isCompleted();
    }

    public TaskEntity getRecord() {
        return record;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TodoImpl todo = (TodoImpl) obj;
        return this.record.equals(todo.record);
    }

    @Override
    public int hashCode() {
        return Objects.hash(record);
    }


    @Override
    public String toString() {
        return "Todo{" +
                "mCreator=" + creator +
                ", mAssignee=" + assignee +
                ", mTitle='" + title + '\'' +
                ", mDueDate=" + dueDate +
                ", mCreateDate=" + createDate +
                ", mChat=" + record.getBinder() +
                ", mFlag=" + flag +
                ", mCompleted=" + completed +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (this.record instanceof TodoItem) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
        }
        // The order tag, id, name must match the reads in createFromParcel.
        parcel.writeString(record.getId());
        parcel.writeString(record.getName());
    }

    public static final Parcelable.Creator<TodoImpl> CREATOR = new Parcelable.Creator<TodoImpl>() {
        @Override
        public TodoImpl createFromParcel(Parcel parcel) {
            int type = parcel.readInt();
            String tid = parcel.readString();
            String name = parcel.readString();

            TaskEntity todo;
            if (type == 0) {
                todo = new TodoItem();
            } else {
                todo = new FlowItem();
            }
            todo.setId(tid);
            // The name is read back from the record by its id; the parcel copy is not needed.

            return new TodoImpl(todo);
        }

        @Override
        public TodoImpl[] newArray(int size) {
            return new TodoImpl[size];
        }
    };
}
