package handler;

import com.belrazo.binder.ui.page.BaseTemplateListFragment;

/** The page handler the app installs at start. */
public class DefaultPageHandler implements BaseTemplateListFragment.PageHandler {
}
