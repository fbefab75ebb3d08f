/*
 * An activity that adds nothing to its parent and only runs the inherited creation step.
 */
package com.belrazo.binder.ui.common;

import android.os.Bundle;

public class BlankContainerActivity extends MXStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
