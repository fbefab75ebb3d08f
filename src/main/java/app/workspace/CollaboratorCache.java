/*
 * Maintains the set of contacts that count as collaborators, keyed by contact id, and keeps it in
 * step with two caches. Contact changes and relation changes each arrive through an anonymous
 * listener. That listener adds or removes map entries and then notifies this cache's own listeners
 * with created, updated or deleted batches. The constructor builds both listeners and stores the
 * caches, then calls init, which registers the listeners and seeds the map from the current
 * contacts. Whether a contact belongs is decided only by shouldInclude, so contact events and
 * relation events apply the same rule.
 */
package app.workspace;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.interactor.MyProfileInteractorImpl;
import app.model2.BaseObject;
import app.model2.BasicUser;
import app.model2.BinderInfo;
import app.model2.User;
import app.util.array.ListenerSet;
import app.util3.ListUtils;

final class CollaboratorCache {
    private static final String TAG;

    private final ContactCache contacts;
    /**
     * Collaborators keyed by contact id (getId), not by user id; lookups by user id go through the
     * contact cache first, see findCollaborator.
     */
    private final HashMap<String, BasicUser> collaborators;
    private final ListenerSet<ObjectListener<BasicUser>> listeners;
    private final ObjectListener<BasicUser> contactListener;
    private final ObjectListener<BinderInfo> relationListener;
    private final RelationCache relations;
    private boolean initialized;

    CollaboratorCache(RelationCache relationCache, ContactCache contactCache) {
        this.collaborators = new HashMap();
        this.listeners = new ListenerSet();
        this.initialized = false;
        this.contactListener = new ObjectListener<BasicUser>() {
            public void onItemsLoaded(Collection<BasicUser> users) {
            }

            public void onItemsCreated(Collection<BasicUser> users) {
                // Only contacts that pass shouldInclude are stored and reported; the rest of the
                // batch is dropped without notice.
                ArrayList created = new ArrayList(users.size());
                Iterator iterator = users.iterator();

                while(iterator.hasNext()) {
                    BasicUser user = (BasicUser)iterator.next();
                    if (CollaboratorCache.this.shouldInclude(user)) {
                        CollaboratorCache.this.collaborators.put(user.getId(), user);
                        created.add(user);
                    }
                }

                Log.d(CollaboratorCache.TAG, "Contacts created, collaborators created={}", ListUtils.describe(created));
                CollaboratorCache.this.notifyCreated(created);
            }

            public void onItemsUpdated(Collection<BasicUser> users) {
                ArrayList created = new ArrayList(users.size());
                ArrayList updated = new ArrayList(users.size());
                ArrayList deleted = new ArrayList(users.size());
                Iterator iterator = users.iterator();

                // The outer loop runs once: after the inner loop drains the iterator, the three
                // batches are logged and sent, and the method returns.
                while(true) {
                    while(iterator.hasNext()) {
                        BasicUser user = (BasicUser)iterator.next();
                        // Each user falls into one case: a collaborator still eligible goes to
                        // updated, a collaborator no longer eligible is removed and goes to
                        // deleted, a non-collaborator now eligible is stored and goes to created,
                        // and anything else is ignored.
                        boolean include = CollaboratorCache.this.shouldInclude(user);
                        // isCollaborator resolves the user id through the contact cache, so
                        // membership here depends on that cache mapping the user to a contact
                        // whose id is in the map.
                        if (CollaboratorCache.this.isCollaborator(user)) {
                            if (include) {
                                updated.add(user);
                            } else {
                                CollaboratorCache.this.collaborators.remove(user.getId());
                                deleted.add(user);
                            }
                        } else if (include) {
                            CollaboratorCache.this.collaborators.put(user.getId(), user);
                            created.add(user);
                        }
                    }

                    Log.d(CollaboratorCache.TAG, "Contacts updated, collaborators created={}, updated={}, deleted={}", ListUtils.describe(created), ListUtils.describe(updated), ListUtils.describe(deleted));
                    // Listeners receive created, then updated, then deleted; an empty batch sends
                    // nothing.
                    CollaboratorCache.this.notifyCreated(created);
                    CollaboratorCache.this.notifyUpdated(updated);
                    CollaboratorCache.this.notifyRemoved(deleted);
                    return;
                }
            }

            public void onItemsDeleted(Collection<BasicUser> users) {
                ArrayList deleted = new ArrayList(users.size());
                Iterator iterator = users.iterator();

                while(iterator.hasNext()) {
                    BaseObject user = (BasicUser)iterator.next();
                    // Removal is by contact id, and only entries actually present in the map are
                    // reported, so deleting a contact that was never a collaborator notifies no
                    // one.
                    BasicUser removed = CollaboratorCache.this.collaborators.remove(user.getId());
                    if (removed != null) {
                        deleted.add(removed);
                    }
                }

                Log.d(CollaboratorCache.TAG, "Contacts deleted, collaborators deleted={}", ListUtils.describe(deleted));
                CollaboratorCache.this.notifyRemoved(deleted);
            }
        };
        this.relationListener = new ObjectListener<BinderInfo>() {
            public void onItemsLoaded(Collection<BinderInfo> binders) {
            }

            public void onItemsCreated(Collection<BinderInfo> binders) {
                ArrayList deleted = new ArrayList(binders.size());
                Iterator iterator = binders.iterator();

                while(iterator.hasNext()) {
                    User relation = (BinderInfo)iterator.next();
                    // A new relation for a contact's user makes shouldInclude reject that contact,
                    // so it is taken out of the map; users with no contact in the contact cache
                    // are skipped.
                    BaseObject contact = CollaboratorCache.this.contacts.getContactByUser(relation.getUserId());
                    if (contact != null) {
                        User removed = (User)CollaboratorCache.this.collaborators.remove(contact.getId());
                        if (removed != null) {
                            deleted.add(contact);
                        }
                    }
                }

                Log.d(CollaboratorCache.TAG, "Relations created, collaborators deleted={}", ListUtils.describe(deleted));
                CollaboratorCache.this.notifyRemoved(deleted);
            }

            public void onItemsUpdated(Collection<BinderInfo> binders) {
            }

            public void onItemsDeleted(Collection<BinderInfo> binders) {
                ArrayList created = new ArrayList(binders.size());
                Iterator iterator = binders.iterator();

                while(iterator.hasNext()) {
                    User relation = (BinderInfo)iterator.next();
                    BasicUser contact = CollaboratorCache.this.contacts.getContactByUser(relation.getUserId());
                    // When a relation goes away the contact is checked again and added only if it
                    // resolves, now passes shouldInclude and is not already stored, so a contact
                    // already present is not reported as created twice.
                    if (contact != null && CollaboratorCache.this.shouldInclude(contact) && !CollaboratorCache.this.collaborators.containsKey(contact.getId())) {
                        CollaboratorCache.this.collaborators.put(contact.getId(), contact);
                        created.add(contact);
                    }
                }

                Log.d(CollaboratorCache.TAG, "Relations deleted, collaborators created={}", ListUtils.describe(created));
                CollaboratorCache.this.notifyCreated(created);
            }
        };
        // The caches must be stored before init runs, since init registers with both and scans the
        // contacts.
        this.contacts = contactCache;
        this.relations = relationCache;
        this.init();
    }

    private void notifyCreated(Collection<BasicUser> users) {
        if (!ListUtils.isEmpty(users)) {
            // Listeners are iterated over a copy, so one that removes itself during the callback
            // does not disturb the loop, and each listener gets its own new copy of the users
            // list.
            Iterator iterator = (new ArrayList(this.listeners)).iterator();

            while(iterator.hasNext()) {
                ChangeListener listener = (ChangeListener)iterator.next();
                listener.onItemsCreated(new ArrayList(users));
            }
        }

    }

    // A contact is a collaborator when it has no relation and collaboration is enabled for the organization or the contact.
    private boolean shouldInclude(BasicUser user) {
        // The relation check runs first, so a contact whose user has a relation is excluded
        // without consulting the organization; otherwise, for example, organization collaboration
        // off and contact eligibility on gives true.
        return this.relations.getRelationByUser(user.getUserId()) != null ? false :
                MyProfileInteractorImpl.getInstance().getOrganization().isCollaborationEnabled() || user.isCollaboratorEligible();
    }

    /**
     * Same snapshot-and-copy delivery as notifyCreated, for deleted batches.
     */
    private void notifyRemoved(Collection<BasicUser> users) {
        if (!ListUtils.isEmpty(users)) {
            Iterator iterator = (new ArrayList(this.listeners)).iterator();

            while(iterator.hasNext()) {
                ChangeListener listener = (ChangeListener)iterator.next();
                listener.onItemsDeleted(new ArrayList(users));
            }
        }

    }

    /**
     * Same snapshot-and-copy delivery as notifyCreated, for updated batches.
     */
    private void notifyUpdated(Collection<BasicUser> users) {
        if (!ListUtils.isEmpty(users)) {
            Iterator iterator = (new ArrayList(this.listeners)).iterator();

            while(iterator.hasNext()) {
                ChangeListener listener = (ChangeListener)iterator.next();
                listener.onItemsUpdated(new ArrayList(users));
            }
        }

    }

    /**
     * Registers both listeners, then fills the map from the contact cache's current items using
     * shouldInclude; this initial fill sends no notifications.
     */
    private void init() {
        this.contacts.addListener(this.contactListener);
        this.relations.addListener(this.relationListener);
        Iterator iterator = this.contacts.getItems().iterator();

        while(iterator.hasNext()) {
            BasicUser user = (BasicUser)iterator.next();
            if (this.shouldInclude(user)) {
                this.collaborators.put(user.getId(), user);
            }
        }

        this.initialized = true;
    }

    /**
     * Two-step lookup: the user id resolves to a contact, whose id is the map key. For example,
     * user id u1 resolving to contact c9 returns collaborators.get(c9). The result is null when
     * the user has no contact or the contact is not a collaborator.
     */
    BasicUser findCollaborator(String userId) {
        BaseObject contact = this.contacts.getContactByUser(userId);
        return contact == null ? null : this.collaborators.get(contact.getId());
    }

    boolean isCollaborator(User user) {
        return this.findCollaborator(user.getUserId()) != null;
    }

    /**
     * Unregisters from both caches, releases the contact cache, empties the map and listener set,
     * and sets initialized back to false.
     */
    void release() {
        this.relations.removeListener(this.relationListener);
        this.contacts.removeListener(this.contactListener);
        this.contacts.release();
        this.collaborators.clear();
        this.listeners.clear();
        this.initialized = false;
    }

    void removeListener(ObjectListener<BasicUser> listener) {
        this.listeners.remove(listener);
    }

    /**
     * Returns a new list of the current values, so callers can change it without touching the map;
     * order follows HashMap iteration and is unspecified.
     */
    List<BasicUser> getCollaborators() {
        return new ArrayList(this.collaborators.values());
    }

    static {
        TAG = "a";
    }
}
