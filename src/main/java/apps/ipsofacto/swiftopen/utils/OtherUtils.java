package apps.ipsofacto.swiftopen.utils;

/**
 * Helpers that fit nowhere else.
 */
public class OtherUtils {

    /**
     * Puts the text on top of the throwable's stack trace, as a frame of its own. Crash reports
     * show the frames but may cut or drop the message, so state worth seeing next to the trace
     * goes there. Call it before the throwable is logged.
     */
    public static void addTextToStacktrace(Throwable throwable, String text) {
        StackTraceElement[] trace = throwable.getStackTrace();
        StackTraceElement[] newTrace = new StackTraceElement[trace.length + 1];
        newTrace[0] = new StackTraceElement("Info", text, null, -1);
        System.arraycopy(trace, 0, newTrace, 1, trace.length);
        throwable.setStackTrace(newTrace);
    }
}
