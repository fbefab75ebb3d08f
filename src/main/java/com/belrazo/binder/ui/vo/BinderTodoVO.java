package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model2.TodoItem;

/**
 * The ids of a to-do of a binder.
 */
@Parcel
public class BinderTodoVO extends EntityVO {

    public static final String NAME = "BinderTodoVO";

    /** A TodoItem that holds only the two ids. */
    public TodoItem toBinderTodo() {
        TodoItem o = new TodoItem();
        o.setObjectId(getObjectId());
        o.setItemId(getItemId());
        return o;
    }
}
