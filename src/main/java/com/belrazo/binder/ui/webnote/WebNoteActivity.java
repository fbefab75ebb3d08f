package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The host registered under its Navigator flag for editing a web note: like MXStackActivity, it shows the
 * fragment its intent names (primary_fragment_clazz, primary_fragment_args).
 */
public class WebNoteActivity extends MXStackActivity {
}
