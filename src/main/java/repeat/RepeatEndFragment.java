/*
 * Lets the user choose whether a repeat rule never ends or ends on a picked day, then returns the
 * rule to the host activity. onCreate reads the rule and the zone from the arguments.
 * onViewCreated fills the radio group and date picker from them and links the picker's visibility
 * to the checked option. done writes the choice back into that same RepeatEntity and finishes the
 * activity with it as the result.
 */
package repeat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.RepeatEntity;

import java.util.Calendar;
import java.util.TimeZone;

import app.res.LayoutRes;
import app.res.ViewIds2;
import parcel.ParcelUtil;

/**
 * Picks when a repeating meeting stops: never, or at the end of a day on or after the meeting's
 * start ("extra_schedule_meet_start_time"), in the meeting's zone ("extra_timezone"). The result is
 * the rule ("RepeatEntity") with its end set.
 */
public class RepeatEndFragment extends Fragment {
    private RepeatEntity repeat;
    private RadioGroup options;
    private DatePicker datePicker;
    private TimeZone zone;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        repeat = ParcelUtil.unwrap(args.getParcelable("RepeatEntity"));
        if (repeat == null) {
            // A missing rule is replaced by a new RepeatEntity(0, 4), so the view and done never
            // see null.
            repeat = new RepeatEntity(0, 4);
        }
        // The zone decides which calendar day the picker shows and which moment done stores as the
        // end; without it the device's zone is used.
        zone = (TimeZone) args.getSerializable("extra_timezone");
        if (zone == null) {
            zone = TimeZone.getDefault();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.repeatEndFragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        options = view.findViewById(ViewIds2.repeat_end_options);
        datePicker = view.findViewById(ViewIds2.repeat_end_date);
        // An absent start means now. The start is both the earliest day the picker allows and the
        // day shown while the rule has no end date.
        long start = requireArguments().getLong("extra_schedule_meet_start_time", System.currentTimeMillis());
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(repeat.getEndDate() != null ? repeat.getEndDate().getTime() : start);
        datePicker.setMinDate(start);
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // End type 5, the value done writes for an end date, checks the date option and shows the
        // picker; any other type shows never with the picker hidden.
        options.check(repeat.getEndType() == 5 ? ViewIds2.repeat_end_on_date : ViewIds2.repeat_end_never);
        datePicker.setVisibility(repeat.getEndType() == 5 ? View.VISIBLE : View.GONE);
        options.setOnCheckedChangeListener((group, id) ->
                datePicker.setVisibility(id == ViewIds2.repeat_end_on_date ? View.VISIBLE : View.GONE));
        view.findViewById(ViewIds2.repeat_end_done).setOnClickListener(v -> done());
    }

    private void done() {
        if (options.getCheckedRadioButtonId() == ViewIds2.repeat_end_on_date) {
            Calendar c = Calendar.getInstance(zone);
            // clear() drops the current time and milliseconds, so the end is exactly 23:59:59.000
            // of the picked day in the zone and occurrences on that day still count; the picker's
            // month is zero-based, as Calendar's is.
            c.clear();
            c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 23, 59, 59);
            repeat.setEndType(5);
            repeat.setEndDate(c.getTime());
        } else {
            // Never ending means end type 4 and no end date.
            repeat.setEndType(4);
            repeat.setEndDate(null);
        }
        Intent data = new Intent();
        // The changed rule goes back under the key it came in with.
        data.putExtra("RepeatEntity", ParcelUtil.wrap(repeat));
        requireActivity().setResult(Activity.RESULT_OK, data);
        requireActivity().finish();
    }
}
