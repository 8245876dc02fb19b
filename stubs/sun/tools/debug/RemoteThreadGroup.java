/* Stand-in for sun.tools.debug, built on JDI: a thread group of the debugged VM. */
package sun.tools.debug;

import java.util.Vector;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;

public class RemoteThreadGroup extends RemoteObject {
    RemoteThreadGroup(RemoteDebugger rd, ThreadGroupReference g) {
        super(rd, g);
    }

    public RemoteThread[] listThreads(boolean recurse) {
        Vector v = new Vector();
        add((ThreadGroupReference) value, recurse, v);
        RemoteThread r[] = new RemoteThread[v.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = rd.remoteThread((ThreadReference) v.elementAt(i));
        return r;
    }

    private static void add(ThreadGroupReference g, boolean recurse, Vector v) {
        v.addAll(g.threads());
        if (recurse)
            for (ThreadGroupReference c : g.threadGroups())
                add(c, true, v);
    }

    /** Ends the group's threads; nothing is reported after it. Quiet once the VM is gone. */
    public void stop() {
        rd.ending = true;
        try {
            ObjectReference death = (ObjectReference) rd.invoke("death", null);
            RemoteThread t[] = listThreads(true);
            for (int i = 0; i < t.length; i++) {
                ((ThreadReference) t[i].value).stop(death);
                t[i].resume();
            }
        } catch (Exception e) {
        }
    }
}
