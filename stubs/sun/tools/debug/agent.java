/*
 * Stand-in for sun.tools.debug, built on JDI: the agent that runs inside the debugged VM, put
 * there with -Xbootclasspath/a. RemoteDebugger keeps its daemon thread at a breakpoint in hold
 * and calls the methods below on that thread.
 */
package sun.tools.debug;

import java.lang.reflect.Method;
import java.util.Arrays;

public class agent {
    private static ThreadGroup group;

    /** Keeps the VM alive until run is called. */
    public static void main(String argv[]) throws InterruptedException {
        Thread t = new Thread(agent::hold);
        t.setDaemon(true);
        t.start();
        synchronized (agent.class) {
            while (group == null)
                agent.class.wait();
        }
    }

    static void hold() {
    }

    /** The class, linked so that its lines can be looked up; null when there is none. */
    static Class load(String name) {
        try {
            Class c = Class.forName(name, false, ClassLoader.getSystemClassLoader());
            c.getDeclaredMethods();
            return c;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** Starts main of the class in args' first line with the other lines, in a new group. */
    static ThreadGroup run(String args) {
        final String argv[] = args.split("\n");
        ThreadGroup g = new ThreadGroup("main");
        Thread t = new Thread(g, () -> start(argv), "main");
        t.setDaemon(false);
        t.start();
        synchronized (agent.class) {
            group = g;
            agent.class.notifyAll();
        }
        return g;
    }

    /** Catches only the reflective exceptions, so that the program's own count as uncaught. */
    private static void start(String argv[]) {
        try {
            Method m = Class.forName(argv[0], true, ClassLoader.getSystemClassLoader())
                .getMethod("main", String[].class);
            m.setAccessible(true);
            m.invoke(null, (Object) Arrays.copyOfRange(argv, 1, argv.length));
        } catch (ReflectiveOperationException e) {
            (e.getCause() != null ? e.getCause() : e).printStackTrace();
        }
    }

    /** What RemoteThreadGroup.stop ends the threads with. */
    static Throwable death() {
        return new ThreadDeath();
    }

    static long memory(boolean total) {
        return total ? Runtime.getRuntime().totalMemory() : Runtime.getRuntime().freeMemory();
    }
}
