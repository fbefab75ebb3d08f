/*
 * View side of the tool list, receiving the tools to show.
 */
package annotation.tools;

import app.mvp.BaseView;

import java.util.List;

public interface ToolsView extends BaseView {
	public void setListItems(List<ToolItem> tools);
}
