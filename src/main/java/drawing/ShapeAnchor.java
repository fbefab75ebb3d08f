package drawing;

/**
 * A handle of a selected shape that can be dragged to resize it: its corners, edges and the ends
 * of a line or arrow.
 */
public enum ShapeAnchor {
    TopLeft, Top, TopRight, Right, BottomRight, Bottom, BottomLeft, Left, Start, End
}
