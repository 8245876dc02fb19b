/* Stand-in for sun.tools.debug, built on JDI: a frame of a stopped thread, valid until it runs. */
package sun.tools.debug;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;

public class RemoteStackFrame {
    private final RemoteDebugger rd;
    private final StackFrame frame;

    RemoteStackFrame(RemoteDebugger rd, StackFrame frame) {
        this.rd = rd;
        this.frame = frame;
    }

    public RemoteClass getRemoteClass() {
        return rd.remoteClass(frame.location().declaringType());
    }

    public int getLineNumber() {
        return frame.location().lineNumber();
    }

    public int getPC() {
        return (int) frame.location().codeIndex();
    }

    /** A local variable of the frame, or this; null when there is none of that name. */
    public RemoteStackVariable getLocalVariable(String name) throws AbsentInformationException {
        if (name.equals("this")) {
            ObjectReference t = frame.thisObject();
            return t == null ? null : new RemoteStackVariable(rd.remoteValue(t));
        }
        LocalVariable v = frame.visibleVariableByName(name);
        return v == null ? null : new RemoteStackVariable(rd.remoteValue(frame.getValue(v)));
    }
}
