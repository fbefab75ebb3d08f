/*
 * Tool-list presenter that also saves a selection and receives a context.
 */
package annotation.tools;

import app.mvp.Presenter;

import android.content.Context;

import java.util.List;

public interface ToolsPresenter extends Presenter<ToolsView, Context> {
	public void save(List<ToolItem> tools);

	void attach(Context context);
}
