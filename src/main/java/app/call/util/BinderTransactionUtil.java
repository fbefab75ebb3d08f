/*
 * Sorts and filters FormWidget lists and opens one in a pager screen. splitTransactions and
 * partitionTransactions share one three-way rule, checked in this order: removed first, then
 * started with status 10, then everything else; splitTransactions also tallies counts into a
 * ChatPagingState. findPrimaryTask picks the step to act on next, and openTransaction wraps a form
 * as a parcel for TransactionPagerFragment.
 */
package app.call.util;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.ui.vo.BinderTransactionVO;

import selrira.TransactionPagerFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.model2.User;
import app.model2.FormWidget;
import app.model2.Transaction;
import app.actionitems.ChatPagingState;
import filter.TransactionFilter;
import filter.TransactionFilterChain;
import parcel.ParcelUtil;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;

public class BinderTransactionUtil {

    /**
     * Worked case: take a removed widget, a started status-10 expired widget with form version 2,
     * and a not-started unexpired one with version 3. They give removedMembers 1, guests 1 with
     * limit 1 and count 2, admins 1 with retryCount 0 and offset 3, addedMembers 1, and
     * boardMembers 3.
     */
    public static ChatPagingState splitTransactions(Collection<FormWidget> results) {
        ChatPagingState pagingHelper = new ChatPagingState();
        List<FormWidget> boardTransactions = new ArrayList<>();
        List<FormWidget> guestTransactions = new ArrayList<>();
        List<FormWidget> adminTransactions = new ArrayList<>();
        List<FormWidget> removedTransactions = new ArrayList<>();
        List<FormWidget> addedTransactions = new ArrayList<>();
        for (FormWidget transaction : results) {
            if (transaction.isRemoved()) {
                removedTransactions.add(transaction);
            } else if (transaction.isStarted() && transaction.getStatus() == 10) {
                guestTransactions.add(transaction);
                if (transaction.isExpired() && !transaction.isRemoved()) {
                    pagingHelper.limit++;
                }
                pagingHelper.count += transaction.getFormVersion();
            } else {
                adminTransactions.add(transaction);
                if (transaction.isExpired() && !transaction.isRemoved()) {
                    pagingHelper.retryCount++;
                }
                pagingHelper.offset += transaction.getFormVersion();
            }
            // Expired widgets that are not removed are collected from both the guests and the
            // admins branch.
            if (transaction.isExpired() && !transaction.isRemoved()) {
                addedTransactions.add(transaction);
            }
        }
        // boardMembers holds every input, removed ones included.
        boardTransactions.addAll(results);

        pagingHelper.boardMembers = boardTransactions;
        pagingHelper.guests = guestTransactions;
        pagingHelper.admins = adminTransactions;
        pagingHelper.removedMembers = removedTransactions;
        pagingHelper.addedMembers = addedTransactions;
        return pagingHelper;
    }

    public static void partitionTransactions(Collection<FormWidget> results,
                                             Collection<FormWidget> started,
                                             Collection<FormWidget> notStarted,
                                             Collection<FormWidget> removed) {
        // Adds into the caller's collections without clearing them first.
        Iterator<FormWidget> iterator = results.iterator();
        while (iterator.hasNext()) {
            FormWidget transaction = iterator.next();
            if (transaction.isRemoved()) {
                removed.add(transaction);
            } else if (transaction.isStarted() && transaction.getStatus() == 10) {
                started.add(transaction);
            } else {
                notStarted.add(transaction);
            }
        }
    }

    /**
     * Removes in place through the iterator, so the collection must support Iterator.remove. Null
     * or empty conditions leave it unchanged.
     */
    public static void filterTransactions(Collection<FormWidget> transactions, List<TransactionFilter> conditions) {
        if (conditions != null && conditions.size() > 0) {
            TransactionFilterChain chain = new TransactionFilterChain(conditions);
            Iterator<FormWidget> iterator = transactions.iterator();
            while (iterator.hasNext()) {
                FormWidget transaction = iterator.next();
                if (!chain.matches(transaction)) {
                    iterator.remove();
                }
            }
        }
    }

    public static final Transaction.TransactionStep findPrimaryTask(FormWidget transaction) {
        if (transaction.getStatus() != 10) {
            return null;
        }
        // Completed steps are skipped, and so are optional steps when getMaxAge() is 100. The
        // first remaining step fixes the sequence, and the first step of that sequence whose user
        // is non-null and active is returned. Reaching a step with a higher sequence gives null.
        // Example: sequences 1 completed, 2 with an inactive user, 2 with an active user return
        // the third step; 1 completed, 2 inactive, then 3 give null.
        Integer primarySeq = null;
        for (Transaction.TransactionStep step : transaction.getSteps()) {
            if ((transaction.getMaxAge() == 100 && step.isOptional()) || step.isCompleted()) {
                continue;
            }
            int seq = (int) step.getSequence();
            if (primarySeq == null) {
                primarySeq = seq;
            } else if (seq > primarySeq) {
                return null;
            }
            User user = step.getUser();
            if (user != null && user.isActive()) {
                return step;
            }
        }
        return null;
    }

    public static void openTransaction(Context context, FormWidget form) {
        BinderTransactionVO transactionVO = new BinderTransactionVO();
        transactionVO.copyFrom(form);
        Bundle bundle = new Bundle();
        // The form is copied into a BinderTransactionVO and passed as a parcelable under the
        // "BinderTransactionVO" key.
        bundle.putParcelable("BinderTransactionVO", ParcelUtil.toParcelable(transactionVO));
        FragmentNavigator.showFragment(context, Navigator.getActivityClass(8), TransactionPagerFragment.class.getName(), bundle, TransactionPagerFragment.TAG);
    }

}
