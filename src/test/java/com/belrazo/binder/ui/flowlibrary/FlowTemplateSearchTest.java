/*
 * Signs in through the main window, opens the flow library from it, then submits two keywords in
 * the toolbar's SearchView and reads the template list after each. A keyword matching one template
 * name must leave that name listed and another one out. A keyword matching nothing must show the
 * empty view with the app's no-results text. Every test in the class runs on the fixed 360dp by
 * 640dp screen with native graphics, so the screenshots are drawn at that size.
 */
package com.belrazo.binder.ui.flowlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import app.res.MepClientInternal;
import app.res.ViewIds2;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.SignInSteps;
import com.belrazo.mepwl.SignedOut;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import res.ViewIds;

/** The flow library's search, tapped open from its toolbar, lists only the templates that match. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FlowTemplateSearchTest {
    /**
     * Declared as a JUnit rule, so it wraps every test in the class.
     */
    @Rule
    public final SignedOut signedOut = new SignedOut();

    @Test
    public void searchListsTheMatchingTemplatesOnly() {
        MainActivity window = SignInSteps.signInToMainWindow(SignInSteps.account("Sia", "Secret123!"), "Secret123!");
        MepClientInternal.createFlowConversation(window, null);
        FlowLibraryActivity library = Robolectric.buildActivity(FlowLibraryActivity.class,
                shadowOf(window).getNextStartedActivity()).setup().get();
        SignInSteps.idle();
        RecyclerView templates = library.findViewById(ViewIds.rv_templates);

        // tap() asserts the icon is shown with a nonzero size before clicking, and only after that
        // click is the SearchView taken from the menu item's action view.
        FlowJobs.tap(library.findViewById(ViewIds.menu_search)); // the toolbar's search icon opens the field
        SearchView field = (SearchView) ((Toolbar) library.findViewById(ViewIds2.toolbar)).getMenu()
                .findItem(ViewIds.menu_search).getActionView();
        assertTrue(field.isShown());
        search(field, "Reno");
        SignInSteps.screenshot(library, "i49_library_search_reno");
        assertTrue(templates.isShown());
        String shown = FlowJobs.shown(templates);
        // Both halves are needed, since a list still showing every template would also contain the
        // match.
        assertTrue(shown, shown.contains("Home Renovation") && !shown.contains("Client Onboarding"));

        search(field, "zzz");
        SignInSteps.screenshot(library, "i49_library_search_none");
        TextView empty = library.findViewById(ViewIds.empty);
        assertTrue(empty.isShown());
        // The text is compared with the app's string resource rather than a literal, so the check
        // follows the resource's wording.
        assertEquals(library.getString(app.res.StringRes.no_search_results), empty.getText().toString());
    }

    /** Types the keyword and submits it; the list follows once the search's 800 ms wait is over. */
    private static void search(SearchView field, String keyword) {
        // Passing true submits the query as well as setting it.
        field.setQuery(keyword, true);
        // idleFor moves the main looper's clock forward and runs the messages that fall due within
        // that time; a plain idle() would not run a message posted with a delay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Runs whatever the delayed search posted in turn, such as the list's update.
        SignInSteps.idle();
    }
}
