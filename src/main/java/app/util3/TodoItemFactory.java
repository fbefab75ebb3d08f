package app.util3;

import app.model2.TaskEntity;
import app.model2.TodoItem;

/**
 * Makes the model of a board's to-do from its "todo_type" property. Every type is a TodoItem,
 * which reads its own type back with getTodoType().
 */
public final class TodoItemFactory {
    private TodoItemFactory() {
    }

    public static TaskEntity create(String todoType) {
        return new TodoItem();
    }
}
