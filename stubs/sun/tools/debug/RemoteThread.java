/* Stand-in for sun.tools.debug, built on JDI: a thread of the debugged VM. */
package sun.tools.debug;

import java.util.List;

import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.StepRequest;

public class RemoteThread extends RemoteObject {
    RemoteThread(RemoteDebugger rd, ThreadReference t) {
        super(rd, t);
    }

    private ThreadReference thread() {
        return (ThreadReference) value;
    }

    public String getName() {
        return thread().name();
    }

    public String getStatus() {
        if (thread().status() == ThreadReference.THREAD_STATUS_ZOMBIE)
            return "zombie";
        if (thread().isAtBreakpoint())
            return "at breakpoint";
        return thread().isSuspended() ? "suspended" : "running";
    }

    public void suspend() {
        thread().suspend();
    }

    /** Runs again however often it was suspended (counted once: a stop may follow at once). */
    public void resume() {
        for (int n = thread().suspendCount(); n > 0; n--)
            thread().resume();
    }

    /** Continues after a breakpoint or an exception. */
    public void cont() {
        resume();
    }

    /** true: to the next line, into calls; false: one instruction. */
    public void step(boolean skipLine) {
        step(skipLine ? StepRequest.STEP_LINE : StepRequest.STEP_MIN, StepRequest.STEP_INTO);
    }

    /** To the next line, over calls. */
    public void next() {
        step(StepRequest.STEP_LINE, StepRequest.STEP_OVER);
    }

    private void step(int size, int depth) {
        StepRequest r = rd.erm.createStepRequest(thread(), size, depth);
        r.addCountFilter(1);
        r.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        r.enable();
        resume();
    }

    /** Top frame first. */
    public RemoteStackFrame[] dumpStack() throws IncompatibleThreadStateException {
        List<StackFrame> f = thread().frames();
        RemoteStackFrame r[] = new RemoteStackFrame[f.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = new RemoteStackFrame(rd, f.get(i));
        return r;
    }

    /** The top frame: nothing moves it. */
    public int getCurrentFrameIndex() {
        return 0;
    }
}
