/* Stand-in for sun.tools.debug, built on JDI: an object of the debugged VM. */
package sun.tools.debug;

import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;

public class RemoteObject extends RemoteValue {
    final RemoteDebugger rd;

    RemoteObject(RemoteDebugger rd, ObjectReference ref) {
        super(ref);
        this.rd = rd;
    }

    /** The same for the same remote object. */
    public int getId() {
        return (int) ((ObjectReference) value).uniqueID();
    }

    /** null when the object has no field of that name. */
    public RemoteValue getFieldValue(String name) {
        ObjectReference o = (ObjectReference) value;
        Field f = o.referenceType().fieldByName(name);
        return f == null ? null : rd.remoteValue(o.getValue(f));
    }
}
