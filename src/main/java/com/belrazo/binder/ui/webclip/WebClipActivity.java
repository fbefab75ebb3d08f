package com.belrazo.binder.ui.webclip;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The host registered under its Navigator flag for clipping a web page: like MXStackActivity, it shows the
 * fragment its intent names (primary_fragment_clazz, primary_fragment_args).
 */
public class WebClipActivity extends MXStackActivity {
}
