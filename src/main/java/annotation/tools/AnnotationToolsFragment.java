/*
 * Shows a checkable list of annotation tools and saves which ones are checked. onCreate reads an
 * optional bit mask from the arguments and creates a presenter backed by a preferences store.
 * onViewCreated builds the adapter and attaches the view, which makes the presenter load the
 * stored tools into setListItems, where the mask filters them. Row taps flip each ToolItem's
 * checked flag in place, and the toolbar's save button hands the checked items to the presenter
 * and then navigates back.
 */
package annotation.tools;

import app.mvp.BaseFragment2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.common.BaseListAdapter;
import com.belrazo.binder.ui.util.FragmentNavigator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The fragment to select annotation tools
 */
public class AnnotationToolsFragment extends BaseFragment2 implements ToolsView {
	/**
	 * Inflates one row per ToolItem and reports the tool id as the row id.
	 */
	private static class ToolsAdapter extends BaseListAdapter<ToolItem> {
		/**
		 * Caches a row's three child views: newView stores the holder in the row's tag and
		 * bindView reads it back, so the hierarchy is searched only once per row.
		 */
		private static class ToolViewHolder {
			public ImageView icon;
			public TextView label;
			public SwitchCompat  checkBox;

			public ToolViewHolder(View root) {
				this.icon = root.findViewById(ViewIds2.icon);
				this.label = root.findViewById(ViewIds2.name);
				this.checkBox = root.findViewById(ViewIds2.checkbox);
			}

			/**
			 * Ids 0 to 10 each get their own icon and label, then the switch mirrors the item's
			 * checked flag; a list tap changes the flag and the rebind after notifyDataSetChanged
			 * updates the switch.
			 */
			public void bind(ToolItem item) {
				switch (item.getId()) {
                    case 0:
                        icon.setImageResource(DrawableIds.iconPen);
                        label.setText(StringRes.toolPen);
                        break;
                    case 1:
                        icon.setImageResource(DrawableIds.iconLine);
                        label.setText(StringRes.toolLine);
                        break;
                    case 2:
                        icon.setImageResource(DrawableIds.iconArrow);
                        label.setText(StringRes.toolArrow);
                        break;
                    case 3:
                        icon.setImageResource(DrawableIds.iconReader);
                        label.setText(StringRes.toolReader);
                        break;
                    case 4:
                        icon.setImageResource(DrawableIds.iconEraser);
                        label.setText(StringRes.toolEraser);
                        break;
                    case 5:
                        icon.setImageResource(DrawableIds.iconEraserAll);
                        label.setText(StringRes.toolEraserAll);
                        break;
                    case 6:
                        icon.setImageResource(DrawableIds.iconText);
                        label.setText(StringRes.toolText);
                        break;
                    case 7:
                        icon.setImageResource(DrawableIds.iconMarquee);
                        label.setText(StringRes.toolMarquee);
                        break;
                    case 8:
                        icon.setImageResource(DrawableIds.iconLookAround);
                        label.setText(StringRes.toolLookAround);
                        break;
                    case 9:
                        icon.setImageResource(DrawableIds.iconHighlighter);
                        label.setText(StringRes.toolHighlighter);
                        break;
                    case 10:
                        icon.setImageResource(DrawableIds.iconRect);
                        label.setText(StringRes.toolRect);
                        break;
                    default:
                        icon.setImageResource(0);
                        label.setText(0);
                        break;
				}
				this.checkBox.setChecked(item.isChecked());
			}
		}

		public ToolsAdapter(Context context) {
			super(context);
		}

		@Override
		protected void bindView(View view, Context context, int position) {
			ToolViewHolder holder = (ToolViewHolder) view.getTag();
			holder.bind(getItem(position));
		}

		@Override
		public long getItemId(int position) {
			// Because row ids are tool ids, the id that ListView passes to onListItemClick is the
			// tool id, not the position.
			return getItem(position).getId();
		}

		@Override
		protected View newView(Context context, int position, ViewGroup parent, int type) {
			View root = LayoutInflater.from(context).inflate(LayoutRes.toolItem, null);
			root.setTag(new ToolViewHolder(root));
			return root;
		}

	}

	protected ToolsAdapter adapter;
	private ToolsPresenter presenter;

	// config tools
	private int configMask = -1;

	/**
	 * Arguments must be set; the mask stays -1 (all tools) when the key is absent. The presenter
	 * gets the context here so its store exists before onViewCreated asks it to load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args.containsKey("extra_annotation_config")) {
			configMask = args.getInt("extra_annotation_config", -1);
		}
		// create the presenter
		this.presenter = new ToolsPresenterImpl();
		this.presenter.attach(getContext());
	}

	/*
	 * @see androidx.fragment.app.Fragment#onCreateOptionsMenu(android .view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// This runs only after setHasOptionsMenu(true), which onViewCreated calls only for an
		// AppCompatActivity host. The save action is a custom action view, so its clicks arrive
		// through the button listener, not onOptionsItemSelected.
		inflater.inflate(MenuRes.saveMenu, menu);

		MenuItem item = menu.findItem(ViewIds2.saveItem);
		View view = item.getActionView();
		Button saveButton = view.findViewById(ViewIds2.saveButton);
		saveButton.setText(StringRes.save);
		saveButton.setOnClickListener(this::onSaveClicked);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutRes.toolsFragment, container, false);
		return rootView;


	}

	/**
	 * Removes entries from the given list itself, and mask 0 gives null. Example: mask 6 (binary
	 * 110) sets bits 1 and 2, so tools 0 and 1 stay, and tool 2, which needs bit 3, is removed.
	 */
	private List<ToolItem> filterTools(List<ToolItem> tools) {
		if (tools == null || tools.isEmpty()) return tools;
		if (configMask == -1) return tools;  // show all
		if (configMask == 0) return null; //nothing to show

		// a tool is kept when bit (id + 1) of the mask is set
		for (Iterator<ToolItem> it = tools.iterator(); it.hasNext();) {
			ToolItem e = it.next();
			int tid = e.getId() + 1;
			int mask = 1 << tid;
			if((configMask & mask) == 0)
				 it.remove();
		}
		return tools;
	}

	/**
	 * Only checked items are collected, in list order. An empty list still reaches the store,
	 * which records it as nothing selected.
	 */
	private void saveSelection() {
		List<ToolItem> tools = new ArrayList<>();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			ToolItem item = adapter.getItem(i);
			if (item != null && item.isChecked()) {
				tools.add(item);
			}
		}
		if (presenter != null) {
			presenter.save(tools);
		}
		FragmentNavigator.goBack(getHostActivity());
	}

	private void onSaveClicked(View v) {
		saveSelection();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only the in-memory flag changes; nothing is stored until save.
		if (adapter != null) {
			ToolItem item = adapter.getItem(position);
			if (item != null) {
				boolean checked = !item.isChecked();
				item.setChecked(checked);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (presenter != null) {
			presenter.detach();
			presenter = null;
		}
		super.onDestroy();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Toolbar, up arrow and options menu are set up only for an AppCompatActivity host, so
		// other hosts get no save button. The navigation icon acts like the back key.
		Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
		FragmentActivity activity = getHostActivity();
		if (activity instanceof AppCompatActivity) {
			AppCompatActivity parent = (AppCompatActivity) activity;
			parent.setSupportActionBar(toolbar);
			ActionBar actionBar = parent.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			setHasOptionsMenu(true);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getHostActivity() != null)
						getHostActivity().onBackPressed();
				}
			});
		}

		// The adapter must exist before attachView, because the presenter calls setListItems right
		// away and that call returns early while the adapter is null.
		createAdapter();
		getListView().setAdapter(adapter);

		if (presenter != null) {
			presenter.attachView(this);
		}
	}

	protected void createAdapter() {
		adapter = new ToolsAdapter(getHostActivity());
	}
	
	@Override
	public void setListItems(List<ToolItem> items) {
		// When filtering leaves nothing, the adapter keeps what it already showed instead of being
		// cleared.
		if (adapter == null)
			return;
		items = filterTools(items);
		if (items == null || items.isEmpty()) 
			return;
		adapter.setItems(items);
	}

	@Override
	public void onDestroyView() {
		// Only the view link is dropped here; the presenter lives until onDestroy, so a recreated
		// view reattaches and reloads the list.
		if (presenter != null) {
			presenter.detachView();
		}
		super.onDestroyView();
	}

}
