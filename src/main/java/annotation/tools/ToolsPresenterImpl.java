/*
 * attach creates a preferences-backed store, attachView loads its tools into the view at once, and
 * save passes on to the store; attach must come before attachView.
 */
package annotation.tools;

import android.content.Context;

import java.util.List;

public class ToolsPresenterImpl implements ToolsPresenter {
	private ToolStore store;
	private ToolsView view;
	
	@Override
	public void save(List<ToolItem> tools) {
		if (store != null) {
			store.save(tools);
		}
	}

	@Override
	public void attach(Context context) {
		store = new PrefsToolStore();
		store.attach(context);
	}

	@Override
	public void detach() {
	}

	@Override
	public void attachView(ToolsView view) {
		this.view = view;
		List<ToolItem> tools = store.load();
		this.view.setListItems(tools);
	}

	@Override
	public void detachView() {
		this.view = null;
	}

}
