package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The signing screen: a stack activity that shows the sign fragment it is given by name
 * (SignAction opens SignAttachment in it with the binder, the sign file and the feed sequence).
 */
public class MXSignActivity extends MXStackActivity {
}
