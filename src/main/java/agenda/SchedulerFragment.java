/*
 * Concrete scheduling fragment that uses AbsSchedulerFragment's behavior unchanged.
 */
package agenda;

import android.os.Bundle;

public class SchedulerFragment extends AbsSchedulerFragment {
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }



}
