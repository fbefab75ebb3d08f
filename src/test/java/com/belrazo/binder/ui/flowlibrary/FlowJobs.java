package com.belrazo.binder.ui.flowlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.interactor.ResultCallback;
import app.interactor.UseTemplateData;
import app.interactor.UserBinderInteractorImpl;
import app.interactor.WorkflowLibraryInteractor;
import app.model2.UserBinder;
import java.util.Collections;
import java.util.List;

/** Shared steps of the flow-template job tests: what a screen shows. */
public final class FlowJobs {
    private FlowJobs() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the view out on a phone-sized screen, so a list binds its rows. */
    public static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    /** Taps a view as a user can: it is shown and has a size (a role's or assignee's select area). */
    public static void tap(View v) {
        org.junit.Assert.assertTrue("shown with a size: " + v, v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
        v.performClick();
    }

    /** The texts the view and its children show, separated by '|'. */
    public static String shown(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * From the main window, as a user makes a flow: the flow library -> the template at this row -> Use -> (its roles given to
     * me) Next -> the name -> Create.
     */
    public static UserBinder createFromLibrary(android.app.Activity window, int template, String name) {
        return createFromLibrary(window, template, name, (String[]) null);
    }

    /** The same, with its roles given to the person (email, name shown) picked in the role's picker; null: to me. */
    public static UserBinder createFromLibrary(android.app.Activity window, int template, String name, String... assignee) {
        app.res.MepClientInternal.createFlowConversation(window, null);
        FlowLibraryActivity library = org.robolectric.Robolectric.buildActivity(FlowLibraryActivity.class,
                shadowOf(window).getNextStartedActivity()).setup().get();
        idle();
        androidx.recyclerview.widget.RecyclerView templates = library.findViewById(res.ViewIds.rv_templates);
        layOut(templates);
        templates.getChildAt(template).performClick();
        UseFlowTemplateActivity preview = org.robolectric.Robolectric.buildActivity(UseFlowTemplateActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        idle();
        androidx.appcompat.widget.Toolbar previewBar = preview.findViewById(app.res.ViewIds2.toolbar);
        previewBar.getMenu().findItem(1001).getActionView().performClick();
        CreateFlowConversationActivity create = org.robolectric.Robolectric.buildActivity(CreateFlowConversationActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        idle();
        androidx.appcompat.widget.Toolbar bar = create.findViewById(app.res.ViewIds2.toolbar);
        if (create.getSupportFragmentManager().findFragmentById(app.res.ViewIds2.fragmentContainer)
                instanceof com.belrazo.binder.ui.wsvariables.WorkspaceVariablesFragment) {
            bar.getMenu().findItem(1002).getActionView().performClick(); // the flow's variables: Next
            idle();
        }
        android.widget.Button next = create.findViewById(app.res.ViewIds2.btn_action);
        androidx.recyclerview.widget.RecyclerView roles = create.findViewById(app.res.ViewIds2.recycler_view);
        for (int i = 0; !next.isEnabled() && i < roles.getAdapter().getItemCount(); i++) {
            layOut(roles);
            tap(roles.getChildAt(i).findViewById(app.res.ViewIds2.cl_select));
            android.content.Intent picker = shadowOf(create).getNextStartedActivity();
            android.content.Intent picked = new android.content.Intent(picker).putExtra("arg_contact_info", contact.ContactInfo
                    .fromUserObject(app.interactor.MyProfileInteractorImpl.getInstance().getOrganization()));
            if (assignee != null) { // the picker: searched for by email, the row showing the person's name tapped
                android.app.Activity select = com.belrazo.mepsdk.ChatsetTestUtil.searchPicker(picker, assignee[0]);
                com.belrazo.mepwl.SignInSteps.screenshot(select, "i53_role_picker_" + assignee[1].replace(' ', '_'));
                // The person found, and no hint ("Search no result", "Invite members") above them
                org.junit.Assert.assertFalse(select.findViewById(com.belrazo.mepwl.R.id.invite_hint).isShown());
                com.belrazo.mepsdk.timeline.HomeTestUtil.tapOnScreen(select, assignee[1]);
                picked = shadowOf(select).getResultIntent();
            }
            shadowOf(create).receiveResult(picker, android.app.Activity.RESULT_OK, picked);
            idle();
        }
        if (assignee != null) {
            roles.requestLayout(); // laid out again at the screen's width
            com.belrazo.mepwl.SignInSteps.screenshot(create, "i53_role_picked_" + assignee[1].replace(' ', '_'));
            org.junit.Assert.assertTrue(shown(roles), shown(roles).contains(assignee[1]));
        }
        next.performClick();
        idle();
        android.widget.EditText topic = (android.widget.EditText) ((android.widget.LinearLayout) create.getSupportFragmentManager()
                .findFragmentById(app.res.ViewIds2.fragmentContainer).requireView()).getChildAt(0);
        topic.setText(name);
        bar.getMenu().findItem(1001).getActionView().performClick();
        idle();
        String made = new androidx.lifecycle.ViewModelProvider(create).get(flow.ui.CreateFlowViewModel.class).getTitleLiveData().getValue();
        final UserBinder[] flow = new UserBinder[1];
        new UserBinderInteractorImpl().queryUserBinder(made, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                flow[0] = binder;
            }
        });
        idle();
        return flow[0];
    }

    /** A flow conversation of the signed-in user from the org's first template, as the new-flow screens send it. */
    public static UserBinder newFlowFromTemplate(String name) {
        return newFlowFromTemplate(name, 0);
    }

    /** The same, from the org's template at this index. */
    public static UserBinder newFlowFromTemplate(String name, int template) {
        final List<?>[] templates = new List<?>[1];
        new WorkflowLibraryInteractor().retrieveTemplates(new ResultCallback<List<UserBinder>>() {
            @Override
            public void onSuccess(List<UserBinder> list) {
                templates[0] = list;
            }
        });
        idle();
        String templateId = ((UserBinder) templates[0].get(template)).getBoardId();
        final String[] made = new String[1];
        new WorkflowLibraryInteractor().useTemplate(new UseTemplateData(templateId, name, null, "", false, -1, null,
                null, null, 0, false, "", false, false, Collections.<String>emptyList(),
                Collections.<String, Object>emptyMap(), Collections.<String, String>emptyMap(),
                Collections.<String, String>emptyMap(), null, null, null), new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String boardId) {
                        made[0] = boardId;
                    }
                });
        idle();
        final UserBinder[] flow = new UserBinder[1];
        new UserBinderInteractorImpl().queryUserBinder(made[0], new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                flow[0] = binder;
            }
        });
        idle();
        return flow[0];
    }
}
