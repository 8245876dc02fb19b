/* Stand-in for sun.tools.debug, built on JDI: a class loaded in the debugged VM. */
package sun.tools.debug;

import java.util.List;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Field;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;

public class RemoteClass extends RemoteObject {
    final ReferenceType type;

    RemoteClass(RemoteDebugger rd, ReferenceType type) {
        super(rd, type.classObject());
        this.type = type;
    }

    public String getName() {
        return type.name();
    }

    /** A static field; null when the class has none of that name. */
    public RemoteValue getFieldValue(String name) {
        Field f = type.fieldByName(name);
        return f == null || !f.isStatic() ? null : rd.remoteValue(type.getValue(f));
    }

    /** "" on success, else why not. */
    public String setBreakpointLine(int line) {
        try {
            List<Location> code = type.locationsOfLine(line);
            if (code.isEmpty())
                return "no code at line " + line + " of " + getName();
            for (Location l : code) {
                BreakpointRequest r = rd.erm.createBreakpointRequest(l);
                r.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
                r.enable();
            }
            return "";
        } catch (AbsentInformationException e) {
            return "no line numbers in " + getName();
        }
    }

    /** "" on success, else why not. */
    public String clearBreakpointLine(int line) {
        String s = "no breakpoint at line " + line + " of " + getName();
        for (BreakpointRequest r : rd.erm.breakpointRequests())
            if (r.location().declaringType().equals(type) && r.location().lineNumber() == line) {
                rd.erm.deleteEventRequest(r);
                s = "";
            }
        return s;
    }
}
