/*
 * Declares a single no-argument onRefresh callback for implementers.
 */
package app.form;

public interface Refreshable {
    void onRefresh();
}
