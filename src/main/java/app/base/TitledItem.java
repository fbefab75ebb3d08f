/*
 * Combines AssigneeRole and AssigneeEntry with a getter for the item's title.
 */
package app.base;

public interface TitledItem extends AssigneeRole, AssigneeEntry {
    String getTitle();
}
