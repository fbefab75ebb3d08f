package contacts;

/**
 * Which contacts a list shows: everyone, only the org's internal users, or only external ones.
 */
public enum ContactType {
    ALL,
    INTERNAL,
    EXTERNAL
}
