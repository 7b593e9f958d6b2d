package wei.mark.standout.constants;

/**
 * Stand-in for StandOut's StandOutFlags (library not served): only the window flags the app's
 * getFlags(int) overrides name. StandOutWindow and Window read them.
 */
public final class StandOutFlags {

    // Touches on the window's content that no child consumes drag the window.
    public static final int FLAG_BODY_MOVE_ENABLE = 1 << 0;
    // The window never takes key focus (FLAG_NOT_FOCUSABLE stays set).
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 1;
    // Size and position are clamped to the screen; without it the window may leave the screen.
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 2;
    // The stand-in adds no title bar, buttons or resize handle, so these two only need to exist.
    public static final int FLAG_ADD_FUNCTIONALITY_ALL_DISABLE = 1 << 3;
    public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 4;

    private StandOutFlags() {
    }
}
