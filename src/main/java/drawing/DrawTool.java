package drawing;

/**
 * The annotation tools, in the order of their tool ids (0 pen ... 10 rectangle), and the laser
 * pointer a presenter shows in a meeting.
 */
public enum DrawTool {
    Pen, Line, Arrow, Reader, Eraser, EraserAll, Text, Marquee, LookAround, Highlighter, Rect, LaserPointer
}
