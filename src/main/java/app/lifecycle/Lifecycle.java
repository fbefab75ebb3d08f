/*
 * Three-method contract with no arguments or results: release, refresh, reset.
 */
package app.lifecycle;

public interface Lifecycle {

    void release();

    void refresh();

    void reset();
}
