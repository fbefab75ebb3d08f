/*
 * A fragment that only inflates the meeting layout into the inherited rootView field;
 * onViewCreated adds nothing to the base class.
 */
package com.belrazo.binder.ui.meet;

import app.res.LayoutRes;

import base.BaseFragment;

public class MeetFragment extends BaseFragment {
    public MeetFragment() {
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle bundle) {
        return rootView = inflater.inflate(LayoutRes.meetFragment, container, false);
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle bundle) {
        super.onViewCreated(view, bundle);
    }
}
