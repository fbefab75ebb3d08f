package form;

/**
 * A stamp field waiting for the stamp the user picks (the picked stamp image's path).
 */
public interface StampItem {
    void onStampSelected(String stampPath);
}
