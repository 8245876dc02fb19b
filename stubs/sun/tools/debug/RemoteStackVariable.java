/* Stand-in for sun.tools.debug, built on JDI: a local variable of a stack frame. */
package sun.tools.debug;

public class RemoteStackVariable {
    private final RemoteValue value;

    RemoteStackVariable(RemoteValue value) {
        this.value = value;
    }

    public RemoteValue getValue() {
        return value;
    }
}
