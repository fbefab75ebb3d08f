/*
 * Lets the user pick how often a meeting repeats and returns the updated rule to the host
 * activity. onCreate reads the rule, and onViewCreated checks its frequency's button through idOf.
 * done maps the checked button back with freqTypeOf, lets MeetUtil.updateSelectDays adjust the
 * rule from the start time and zone, then finishes with the rule as the result.
 */
package repeat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.RepeatEntity;

import java.util.TimeZone;

import app.call.util.MeetUtil;
import app.res.LayoutRes;
import app.res.ViewIds2;
import parcel.ParcelUtil;

/**
 * Picks how a meeting repeats: not at all, every day, week or month. The result ("RepeatEntity")
 * keeps the rule's end; a weekly or monthly rule repeats on the start's weekday or day of month in
 * the meeting's zone ("startTime", "extra_timezone").
 */
public class RepeatFragment extends Fragment {
    private RepeatEntity repeat;
    private RadioGroup options;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        repeat = ParcelUtil.unwrap(args.getParcelable("RepeatEntity"));
        if (repeat == null) {
            // Without a rule argument a new RepeatEntity(0, 4) is edited, so done always has a
            // rule to send back.
            repeat = new RepeatEntity(0, 4);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.repeatFragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        options = view.findViewById(ViewIds2.repeat_options);
        options.check(idOf(repeat.getFreqType()));
        view.findViewById(ViewIds2.repeat_done).setOnClickListener(v -> done());
    }

    /**
     * Frequency codes 1, 2 and 3 map to daily, weekly and monthly; any other value, 0 included,
     * checks the no-repeat button.
     */
    private static int idOf(int freqType) {
        switch (freqType) {
            case 1:
                return ViewIds2.repeat_daily;
            case 2:
                return ViewIds2.repeat_weekly;
            case 3:
                return ViewIds2.repeat_monthly;
            default:
                return ViewIds2.repeat_none;
        }
    }

    /**
     * The inverse of idOf. It returns 0 for the no-repeat button and for any other id, such as -1
     * when no button is checked.
     */
    private static int freqTypeOf(int id) {
        if (id == ViewIds2.repeat_daily) {
            return 1;
        } else if (id == ViewIds2.repeat_weekly) {
            return 2;
        } else if (id == ViewIds2.repeat_monthly) {
            return 3;
        }
        return 0;
    }

    private void done() {
        // The frequency is set first, so updateSelectDays receives the rule with the frequency
        // just chosen.
        repeat.setFreqType(freqTypeOf(options.getCheckedRadioButtonId()));
        Bundle args = requireArguments();
        TimeZone zone = (TimeZone) args.getSerializable("extra_timezone");
        // A missing startTime reads as 0 from the bundle, and a missing zone falls back to the
        // device's.
        MeetUtil.updateSelectDays(zone != null ? zone : TimeZone.getDefault(), args.getLong("startTime"), repeat);
        Intent data = new Intent();
        data.putExtra("RepeatEntity", ParcelUtil.wrap(repeat));
        requireActivity().setResult(Activity.RESULT_OK, data);
        requireActivity().finish();
    }
}
