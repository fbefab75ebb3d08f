package app.base;

/**
 * One of the two sides TitledItem joins; it adds no members of its own.
 */
public interface AssigneeEntry {
}
