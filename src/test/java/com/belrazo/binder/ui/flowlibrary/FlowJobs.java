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

/** Shared steps of the flow-template job tests (issue 9): what a screen shows. */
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
