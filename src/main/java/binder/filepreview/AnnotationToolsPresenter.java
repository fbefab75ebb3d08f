/*
 * Presenter for an AnnotationToolsView with a Context model; adds getToolList for tools.
 */
package binder.filepreview;

import app.mvp.Presenter;

import android.content.Context;

import annotation.tools.ToolItem;

import java.util.List;

public interface AnnotationToolsPresenter extends Presenter<AnnotationToolsView, Context> {
    List<ToolItem> getToolList();
}
