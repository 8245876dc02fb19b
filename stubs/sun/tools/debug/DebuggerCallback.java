/* Stand-in for sun.tools.debug, built on JDI: what RemoteDebugger reports to its client. */
package sun.tools.debug;

public interface DebuggerCallback {
    void breakpointEvent(RemoteThread t);

    void exceptionEvent(RemoteThread t, String errorText);

    void printToConsole(String text);

    void quitEvent();

    void threadDeathEvent(RemoteThread t);
}
