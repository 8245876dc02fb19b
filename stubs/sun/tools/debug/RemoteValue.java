/* Stand-in for sun.tools.debug, built on JDI: a value of the debugged VM. */
package sun.tools.debug;

import com.sun.jdi.StringReference;
import com.sun.jdi.Value;

public class RemoteValue {
    final Value value;

    RemoteValue(Value value) {
        this.value = value;
    }

    /** The value as text. */
    public String description() {
        if (value == null)
            return "null";
        if (value instanceof StringReference)
            return ((StringReference) value).value();
        return value.toString();
    }
}
