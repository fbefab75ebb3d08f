/*
 * View that receives the list of active annotation tools through setActiveTools.
 */
package binder.filepreview;

import app.mvp.BaseView;

import annotation.tools.ToolItem;

import java.util.List;

public interface AnnotationToolsView extends BaseView {
    void setActiveTools(List<ToolItem> list);
}
