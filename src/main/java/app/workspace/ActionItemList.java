/*
 * Holds the signed-in user's action_items as UserBinder entries through SyncedList, pairing the
 * owner id with each response id and merging changes by the same rules as the acd_boards list.
 */
package app.workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import app.client.SdkClient;
import app.model2.UserBinder;

import app.protocol.ResponseData;

/**
 * This class is NOT thread-safe.
 */
public class ActionItemList extends SyncedList<UserBinder> {

	ActionItemList(SdkClient client) {
        super(client, client.getUserObjectId(), "action_items");
    }

	@Override
	protected Collection<UserBinder> parseItems(Collection<ResponseData> responseItems) {
		Collection<UserBinder> binders = new ArrayList<UserBinder>();
		for (ResponseData data : responseItems) {
			String id = data.getString("id");
			UserBinder binder = new UserBinder(ownerId, id);
			binders.add(binder);
		}

		return binders;
	}

	@Override
	protected void splitChanges(Collection<ResponseData> changes,
			Collection<UserBinder> added, Collection<UserBinder> updated,
			Collection<UserBinder> removed) {

		for (ResponseData change : changes) {
			String id = change.getString("id");
			UserBinder binder = new UserBinder(ownerId, id);
			String operation = change.getString("operation");

			if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
				// Known ids go to updated; unknown ones are appended to items and reported as
				// added.
				if (items.contains(binder)) {
					updated.add(binder);
				} else {
					items.add(binder);
					added.add(binder);
				}
			} else if ("DELETE".equals(operation)) {
				// Every entry equal to the deleted binder is removed, not just the first; unknown
				// operations are skipped.
				Iterator<UserBinder> iterator = items.iterator();
				while (iterator.hasNext()) {
					UserBinder item = iterator.next();
					if (binder.equals(item)) {
						iterator.remove();
						removed.add(item);
					}
				}
			}
		}
	}
}
