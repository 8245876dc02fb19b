/*
 * Stand-in for sun.tools.debug, built on JDI (module jdk.jdi): launches the debugged VM with the
 * agent as its main, drives it and reports its events to the client.
 */
package sun.tools.debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.LongValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.StepRequest;

public class RemoteDebugger {
    private VirtualMachine vm;
    EventRequestManager erm;
    private ClassType agentType;
    private ThreadReference agentThread;
    private DebuggerCallback client;
    private Hashtable mirrors = new Hashtable();
    /** The group that run returned: the deaths of its threads are reported. */
    private ThreadGroupReference app;
    /** The VM's and the agent's own threads, noted as they start: a dead thread has no group. */
    private Hashtable others = new Hashtable();
    /** Set by close and RemoteThreadGroup.stop: nothing is reported after it. */
    boolean ending;
    private boolean quit;

    /** Launches the VM with javaArgs as its java options, such as "-classpath DIR". */
    public RemoteDebugger(String javaArgs, DebuggerCallback client, boolean verbose)
        throws Exception {
        this.client = client;
        LaunchingConnector c = Bootstrap.virtualMachineManager().defaultConnector();
        Map<String, Connector.Argument> a = c.defaultArguments();
        a.get("main").setValue(agent.class.getName());
        a.get("options").setValue(javaArgs + " -Xbootclasspath/a:"
            + Paths.get(agent.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        vm = c.launch(a);
        Process p = vm.process();
        // The debugged VM never outlives the probe.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroyForcibly));
        pump(p.getInputStream());
        pump(p.getErrorStream());
        erm = vm.eventRequestManager();
        ClassPrepareRequest cp = erm.createClassPrepareRequest();
        cp.addClassFilter(agent.class.getName());
        cp.enable();
        // From the VM's start, which suspends it, to the agent's thread stopped in hold.
        while (agentThread == null) {
            EventSet set = vm.eventQueue().remove();
            for (Event e : set) {
                if (e instanceof ClassPrepareEvent) {
                    agentType = (ClassType) ((ClassPrepareEvent) e).referenceType();
                    BreakpointRequest b =
                        erm.createBreakpointRequest(agentType.methodsByName("hold").get(0).location());
                    b.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
                    b.enable();
                } else if (e instanceof BreakpointEvent) {
                    agentThread = ((BreakpointEvent) e).thread();
                    erm.deleteEventRequest(e.request());
                } else if (e instanceof VMDisconnectEvent)
                    throw new IOException("the debugged VM ended at its start");
            }
            if (agentThread == null)
                set.resume();
        }
        erm.deleteEventRequest(cp);
        ExceptionRequest x = erm.createExceptionRequest(null, false, true);
        x.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        x.enable();
        for (ThreadReference t : vm.allThreads())
            others.put(t, t);
        EventRequest r = erm.createThreadStartRequest();
        r.setSuspendPolicy(EventRequest.SUSPEND_NONE);
        r.enable();
        r = erm.createThreadDeathRequest();
        r.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        r.enable();
        Thread t = new Thread(this::events, "debugger events");
        t.setDaemon(true);
        t.start();
    }

    /** Each line that the VM prints goes to printToConsole. */
    private void pump(final InputStream in) {
        Thread t = new Thread(() -> {
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            try {
                for (String l; (l = r.readLine()) != null; )
                    client.printToConsole(l);
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void events() {
        try {
            while (true) {
                EventSet set = vm.eventQueue().remove();
                synchronized (this) {
                    // waits while run is starting the program
                }
                if (ending) {
                    set.resume();
                    continue;
                }
                boolean stopped = false;
                for (Event e : set) {
                    if (e instanceof VMDeathEvent)
                        quit();
                    else if (e instanceof ThreadStartEvent) {
                        ThreadReference t = ((ThreadStartEvent) e).thread();
                        ThreadGroupReference g = t.threadGroup();
                        boolean known = g != null; // else it ended already and cannot tell
                        while (g != null && !g.equals(app))
                            g = g.parent();
                        if (known && g == null)
                            others.put(t, t);
                    } else if (e instanceof ThreadDeathEvent) {
                        ThreadReference t = ((ThreadDeathEvent) e).thread();
                        // suspended until reported, so that the VM does not end before
                        if (!others.containsKey(t))
                            client.threadDeathEvent(remoteThread(t));
                        set.resume();
                    } else if (e instanceof LocatableEvent && !stopped) {
                        ThreadReference t = ((LocatableEvent) e).thread();
                        stopped = true;
                        // the thread's step, if any, ends with this stop
                        for (StepRequest s : erm.stepRequests())
                            if (s.thread().equals(t))
                                erm.deleteEventRequest(s);
                        if (e instanceof ExceptionEvent)
                            client.exceptionEvent(remoteThread(t),
                                ((ExceptionEvent) e).exception().referenceType().name());
                        else
                            client.breakpointEvent(remoteThread(t));
                    }
                }
            }
        } catch (Exception e) {
            // the VM is gone
        }
        quit();
    }

    private synchronized void quit() {
        if (!quit && !ending)
            client.quitEvent();
        quit = true;
    }

    /** A method of the agent, run on the agent's thread. */
    Value invoke(String method, Value arg) throws Exception {
        List<Value> args = arg == null ? Collections.<Value>emptyList() : Collections.singletonList(arg);
        return agentType.invokeMethod(agentThread, agentType.methodsByName(method).get(0), args,
            ClassType.INVOKE_SINGLE_THREADED);
    }

    RemoteValue remoteValue(Value v) {
        if (v instanceof ThreadReference)
            return remoteThread((ThreadReference) v);
        if (v instanceof ThreadGroupReference)
            return new RemoteThreadGroup(this, (ThreadGroupReference) v);
        if (v instanceof ObjectReference)
            return new RemoteObject(this, (ObjectReference) v);
        return new RemoteValue(v);
    }

    RemoteThread remoteThread(ThreadReference t) {
        return (RemoteThread) remoteObject(t);
    }

    RemoteClass remoteClass(ReferenceType t) {
        return (RemoteClass) remoteObject(t);
    }

    /** The same remote thread or class always comes back as the same object. */
    private RemoteObject remoteObject(Object mirror) {
        synchronized (mirrors) {
            RemoteObject r = (RemoteObject) mirrors.get(mirror);
            if (r == null)
                mirrors.put(mirror, r = mirror instanceof ThreadReference
                    ? new RemoteThread(this, (ThreadReference) mirror)
                    : new RemoteClass(this, (ReferenceType) mirror));
            return r;
        }
    }

    /** The loaded class, else the class loaded by the agent; null when there is none. */
    public RemoteClass findClass(String name) throws Exception {
        for (ReferenceType t : vm.classesByName(name))
            if (t.isPrepared())
                return remoteClass(t);
        Value c = invoke("load", vm.mirrorOf(name));
        return c == null ? null : remoteClass(((ClassObjectReference) c).reflectedType());
    }

    /** Starts main of argv[0] with argv[1..] in a new thread group, and returns the group. */
    public synchronized RemoteThreadGroup run(int argc, String argv[]) throws Exception {
        String args = argv[0];
        for (int i = 1; i < argc; i++)
            args += "\n" + argv[i];
        app = (ThreadGroupReference) invoke("run", vm.mirrorOf(args));
        return (RemoteThreadGroup) remoteValue(app);
    }

    /** Every class that the VM has loaded. */
    public RemoteClass[] listClasses() {
        List<ReferenceType> l = vm.allClasses();
        RemoteClass r[] = new RemoteClass[l.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = remoteClass(l.get(i));
        return r;
    }

    public int totalMemory() throws Exception {
        return memory(true);
    }

    public int freeMemory() throws Exception {
        return memory(false);
    }

    private int memory(boolean total) throws Exception {
        return (int) ((LongValue) invoke("memory", vm.mirrorOf(total))).value();
    }

    /** Ends the debugged VM; quiet when it is gone already. */
    public void close() {
        ending = true;
        vm.process().destroyForcibly();
    }
}
