/*
 * Declares the two calls a host uses to reset or collapse its action view.
 */
package contacts2;

public interface ActionViewController {
    void reset();
    void collapseActionView();
}
