/*
 * Supplies one approval-flow fragment per FormWidget to a state-saving pager, keeping the items
 * ordered newest first by getTime. Callers pass a list to setItems, which sorts it, and then must
 * call notifyDataSetChanged for the pager to rebuild its pages.
 */
package selrira;

import app.chat.transaction.ApprovalFlowFragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model2.FormWidget;

public class TransactionPagerAdapter extends FragmentStatePagerAdapter {

    private List<FormWidget> items = new ArrayList<>();

    /**
     * Sorts in descending time order: items with times 5 and 3 come out as 5 then 3.
     * Collections.sort is stable, so items with equal times keep their incoming order.
     */
    private final Comparator<FormWidget> byTimeComparator = new Comparator<FormWidget>() {
        @Override
        public int compare(FormWidget lhs, FormWidget rhs) {
            long leftTime = lhs.getTime();
            long rightTime = rhs.getTime();

            if (leftTime > rightTime)
                return -1;
            else if (leftTime == rightTime) {
                return 0;
            }
            return 1;
        }
    };

    public TransactionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        return ApprovalFlowFragment.newInstance(items.get(position), false);
    }

    /**
     * Returns null for any position outside the list, such as -1 or items.size(), instead of
     * throwing.
     */
    public FormWidget getTransaction(int position) {
        if (position >= 0 && position < items.size())
            return items.get(position);
        return null;
    }

    public void setItems(List<FormWidget> items) {
        // Keeps the caller's list object and sorts it in place, so the caller sees the same
        // newest-first order afterwards.
        this.items = items;
        Collections.sort(this.items, this.byTimeComparator);
    }
}
