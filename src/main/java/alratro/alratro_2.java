/*
 * Connects a remote Java debugger session to a block-based command link. dispatchLoop reads one
 * block at a time and treats its first integer as a command code. It then calls the matching
 * iprobe_private_ handler, which reads its arguments from ib and writes a status and any results
 * into the shared ob that the loop sends back. The debugger callbacks for breakpoints, exceptions,
 * thread death and program exit turn what happened into events in eq. While a resume or step is
 * outstanding (running), they push one event over the link at once; otherwise events wait for
 * query_all_events. The fields running, resume_type, interrupted_thread, inStep and defunct carry
 * state between callbacks and commands, so launch_then_attach must set args before the first
 * resume starts the program.
 */
package alratro;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javaeval.ExpressionEvaluator;

import sun.tools.debug.DebuggerCallback;
import sun.tools.debug.RemoteClass;
import sun.tools.debug.RemoteDebugger;
import sun.tools.debug.RemoteStackFrame;
import sun.tools.debug.RemoteThread;
import sun.tools.debug.RemoteThreadGroup;

public class alratro_2 implements DebuggerCallback
{
    /**
     * Debugger session opened by the constructor and closed on detach, terminate, or when
     * dispatchLoop ends with an exception.
     */
    public RemoteDebugger rd;
    public commLink cl;
    public outputBuffer ob;
    public inputBuffer ib;
    public String args[];
    public master_module_list mml;
    public master_thread_list mtl;
    /**
     * Event queue shared with both master lists and filled by the callbacks; query_all_events
     * drains it, and a callback sends the head event directly while running.
     */
    public eventQueue eq;
    /**
     * Thread group returned by rd.run on the first RESUME_RUN resume; once set, launch_then_attach
     * refuses with -6, and detach or terminate stops it.
     */
    public RemoteThreadGroup app;
    /**
     * Set by resume, step_thread and the line step in call_function, and cleared by every
     * callback, so it means an execution request is outstanding and its stop has not been reported
     * yet.
     */
    public boolean running;
    /**
     * Chooses what the next resume does: RESUME_RUN after launch_then_attach, RESUME_CONT after a
     * breakpoint or exception stop, and RESUME_RESUME after halt_task.
     */
    public int resume_type;
    public static final int RESUME_RUN = 0;
    public static final int RESUME_CONT = 1;
    public static final int RESUME_RESUME = 2;
    /**
     * Thread stopped by the last breakpoint or exception; RESUME_CONT continues it, and freeze and
     * thaw refuse to touch it.
     */
    public RemoteThread interrupted_thread;
    public boolean inStep;
    public ExpressionEvaluator ee;
    /**
     * Set only by quitEvent; afterwards launch, resume, step and the list requests are refused.
     */
    public boolean defunct;

	    // The names of the exceptions which may occur
	    public static String [] exceptionNames = { ".AbstractMethodError",
						       ".ArithmeticException",
						       ".ArrayIndexOutOfBoundsException",
						       ".ArrayStoreException",
						       ".AWTError",
						       ".AWTException",
						       ".ClassCastException",
						       ".ClassCircularityError",
						       ".ClassFormatError",
						       ".ClassNotFoundException",
						       ".CloneNotSupportedException",
						       ".EmptyStackException",
						       ".EOFException",
						       ".Error",
						       ".Exception",
						       ".FileNotFoundException",
						       ".IllegalAccessError",
						       ".IllegalAccessException",
						       ".IllegalArgumentException",
						       ".IllegalMonitorStateException",
						       ".IllegalThreadStateException",
						       ".IncompatibleClassChangeError",
						       ".IndexOutOfBoundsException",
						       ".InstantiationError",
						       ".InstantiationException",
						       ".InternalError",
						       ".InterruptedException",
						       ".InterruptedIOException",
						       ".IOException",
						       ".LinkageError",
						       ".MalformedURLException",
						       ".NegativeArraySizeException",
						       ".NoClassDefFoundError",
						       ".NoSuchElementException",
						       ".NoSuchFieldError",
						       ".NoSuchMethodError",
						       ".NoSuchMethodException",
						       ".NullPointerException",
						       ".NumberFormatException",
						       ".OutOfMemoryError",
						       ".ProtocolException",
						       ".RuntimeException",
						       ".SecurityException",
						       ".SocketException",
						       ".StackOverflowError",
						       ".StringIndexOutOfBoundsException",
						       ".ThreadDeath",
						       ".Throwable",
						       ".UnknownError",
						       ".UnknownHostException",
						       ".UnknownServiceException",
						       ".UnsatisfiedLinkError",
						       "User-defined exception",
						       ".UTFDataFormatException",
						       ".VerifyError", };
	      
 
    /**
     * argv[0] names the link endpoint, and argv[1] through argv[length-2] become the debugger's
     * argument string; the last element is not passed on.
     */
    alratro_2(final String argv[]) throws Exception
    {
	String debuggerArgs = "";
	// For argv {a, b, c, d} this builds "b c " (each word followed by a space), and with two or
	// fewer elements the string stays empty.
	for ( int i = 1 ; i < argv.length - 1 ; i++ )
	    debuggerArgs = debuggerArgs + argv[i] + " ";
	rd = new RemoteDebugger(debuggerArgs, this, false);
	cl = new commLink(argv[0]);
	ob = new outputBuffer();
	ib = null;
	args = null;
	eq = new eventQueue();
	mml = new master_module_list(eq);
	// The thread list is built after the module list because it takes both the queue and the
	// module list.
	mtl = new master_thread_list(eq, mml);
	app = null;
	running = false;
	resume_type = RESUME_RUN;
	interrupted_thread = null;
	inStep = false;
	ee = new ExpressionEvaluator(rd, mtl, mml);
	defunct = false;
    }

    /**
     * Reads exactly len bytes from the current input block in chunks of at most 4096, so a large
     * length does not allocate its whole buffer before any data has arrived. For len 10000 the
     * chunks are 4096, 4096 and 1808; len 0 returns an empty array.
     */
    private byte[] readBytes(final int len) throws Exception
    {
	// A negative length would make the loop do nothing and return an empty array, so it is
	// rejected instead.
	if ( len < 0 )
	    throw new IOException("invalid length " + Integer.toString(len));
	ByteArrayOutputStream bytes =
	    new ByteArrayOutputStream(Math.min(len, 4096));
	int remaining = len;
	while ( remaining > 0 )
	{
	    byte chunk[] = new byte[Math.min(remaining, 4096)];
	    ib.readFully(chunk);
	    bytes.write(chunk, 0, chunk.length);
	    remaining -= chunk.length;
	}
	return bytes.toByteArray();
    }

    /**
     * Builds the stop position of a thread from the top frame of its stack, registering the thread
     * and its class in the master lists if they are new, so the returned handles are valid for
     * later requests.
     */
    private final execInfo getInfo(final RemoteThread thread) throws Exception
    {
	execInfo e = new execInfo();

	e.thread = mtl.find_thread_and_add(thread);
	RemoteStackFrame rsf = e.thread.rthread.dumpStack()[0];
	RemoteClass rc = rsf.getRemoteClass();
	e.line = rsf.getLineNumber();
	e.pc = rsf.getPC();
	e.module = mml.find_module_and_add(rc);
	return e;
    }

    /**
     * Records the stopped thread so the next resume continues it. It queues a module notification
     * the first time the class is seen, then the stop event, and sends one event at once only if a
     * command is waiting for execution to stop.
     */
    public void breakpointEvent(final RemoteThread thread)
    {
	debugIO.debug("breakpoint hit");
	// RESUME_CONT pairs with interrupted_thread: resume calls cont() on exactly this thread.
	interrupted_thread = thread; 
	resume_type = RESUME_CONT;
	try
	{
	    execInfo e = getInfo(thread);
	    // Event 8 for a new module is queued ahead of the stop event, so a client reading the
	    // queue in order learns the module handle before the stop that refers to it.
	    if ( e.module.notified == false )
	    {
		e.module.notified = true;
		eq.enqueue_event(
		    new event(8,
			      e.module.handle,0,0,0,0));
	    }
	    // inStep is set by step_thread and by call_function's line step, so a finished step
	    // reports event 4; any other stop reports 5.
	    if ( inStep == true )
		eq.enqueue_event(
		    new event(4,
			      e.module.handle,e.thread.handle,
			      e.line,e.pc,0));
	    else
		eq.enqueue_event(
		    new event(5,
			      e.module.handle,e.thread.handle,
			      e.line,e.pc,0));
	    // Cleared here so that a later plain breakpoint is not reported as the end of a step.
	    inStep = false;
	    mtl.refresh(app);
	    debugIO.debug("breakpoint mtl refresh done");
	    if ( running )
	    {
		event v = eq.dequeue_event();
		if ( v != null )
		{
		    outputBuffer s = new outputBuffer();
		    // A status of 0 precedes the event, matching the reply layout the client expects for a
		    // completed request.
		    s.writeInt(0);
		    s.writeEvent(v);
		    cl.sendBlock(s);
		}
	    }
	}
	catch ( Exception e)
	{
	    try
	    {
		debugIO.debug("could not decode breakpoint - " +
			      e.getClass().getName());
		// The -13 failure status is only sent when a request is waiting; otherwise the failure is
		// just logged.
		if ( running )
		{
		    outputBuffer s = new outputBuffer();
		    s.writeInt(-13);
		    cl.sendBlock(s);
		}
	    }
	    catch ( Exception e2 )
	    {
	    }
	}
	// Cleared on both the success and the failure path, so a later resume is allowed to start
	// execution again.
	running = false;
    }

    /**
     * Handles an uncaught exception like a breakpoint stop, but queues event 11 with an exception
     * code derived from the debugger's message.
     */
    public void exceptionEvent(final RemoteThread thread,final String s)
    {
    	debugIO.debug("exception reported");
	    String threadName = "Name not available";
		    // The name is only used for logging, so a failure to fetch it is ignored and the
		    // placeholder is kept.
		    try {
			threadName = thread.getName();
		    } catch (Exception e) {;}
	    debugIO.debug("Exception in thread " + threadName);
	    debugIO.debug("Msg: '" + s + "'");
	    
	    interrupted_thread = thread;
	    resume_type = RESUME_CONT;
	    try {
	        execInfo e = getInfo(thread);
	        if ( e.module.notified == false )
	        {
		    e.module.notified = true;
		    eq.enqueue_event(
			new event(8,
				  e.module.handle,0,0,0,0));
	        }
		mtl.refresh(app);
		// Determine which exception was reported.
	        int exception_type = 0;
		// The first entry found as a substring of the message wins, so the order of exceptionNames
		// matters. For a message containing "java.lang.NullPointerException" the loop stops at
		// index 37, and the event carries 37+32 = 69.
		for (exception_type = 0;
		     exception_type < exceptionNames.length;
		     exception_type++)
		    if (s.indexOf(exceptionNames[exception_type]) >= 0)
			break;
		// With no match, index 52 is used, which is the "User-defined exception" entry, so the
		// event carries 84.
		if (exception_type == exceptionNames.length)
		    exception_type = 52;
		eq.enqueue_event(
				 new event(11,
					   e.module.handle,e.thread.handle,
					   e.line, e.pc,
					   exception_type+32));
		if ( running )
		{
		    event v = eq.dequeue_event();
		    if ( v != null )
		    {
			outputBuffer s1 = new outputBuffer();
			s1.writeInt(0);
			s1.writeEvent(v);
			cl.sendBlock(s1);
		    }
		}
	    } catch ( Exception e )
		{
		    try 
			{
			    debugIO.debug("could not handle exception - " +
					  e.getClass().getName());
			    if ( running )
				{
				    outputBuffer s2 = new outputBuffer();
				    s2.writeInt(-13);
				    cl.sendBlock(s2);
				}
			}
		    catch ( Exception e2 )
			{}
		}
	// Cleared after the event is handled, as in breakpointEvent, so resume can start execution
	// again.
	running = false;
    }

    public void printToConsole(final String s)
    {
	System.out.println("Console msg: "+s);
    }

    /**
     * Marks the session defunct, empties both master lists, queues event 0 and sends the event at
     * the head of the queue without waiting for a request.
     */
    public void quitEvent()
    {
	debugIO.debug("application has run to completion");
	defunct = true;
	running = false;
	outputBuffer s = new outputBuffer();
	try
	{
	    // Every module and every thread is deleted through the lists so that later handle lookups
	    // fail for the finished program.
	    Enumeration e = mml.elements();
	    while ( e.hasMoreElements() )
	        mml.delete_module((master_module_list_node)e.nextElement());
	    e = mtl.elements();
	    while ( e.hasMoreElements() )
		mtl.delete_thread((master_thread_list_node)e.nextElement());

	    eq.enqueue_event(new event(0,0,0,0,0,0));
	    event v = eq.dequeue_event();
	    if ( v != null )
	    {
		// Unlike the stop callbacks, no status integer is written before the event here.
		s.writeEvent(v);
		cl.sendBlock(s);
	    }
	}
	catch ( Exception e )
	{
	    try
	    {
		debugIO.debug("could not decode task death - " +
			      e.getClass().getName());
		outputBuffer s2 = new outputBuffer();
		s2.writeInt(-13);
		cl.sendBlock(s2);
	    }
	    catch ( Exception e2 )
	    {
	    }
	}
    }

    /**
     * Removes the dead thread from the thread list. The thread is looked up with
     * find_thread_and_add, so an unknown thread is registered first and then deleted.
     */
    public void threadDeathEvent(final RemoteThread thread)
    {
	debugIO.debug("thread death reported");
	outputBuffer s = new outputBuffer();
	running = false;
	try
	{
	    master_thread_list_node e =
	       mtl.find_thread_and_add(thread);
	    mtl.delete_thread(e);
	    // Sends whatever event heads the queue, if any; nothing goes out when the queue is empty.
	    event v = eq.dequeue_event();
	    if ( v == null )
		return;
	    s.writeEvent(v);
	    cl.sendBlock(s);
	}
	catch ( Exception e )
	{
	    try
	    {
		debugIO.debug("could not decode thread death - " +
			      e.getClass().getName());
		outputBuffer s2 = new outputBuffer();
		s2.writeInt(-13);
		cl.sendBlock(s2);
	    }
	    catch ( Exception e2 )
	    {
	    }
	}
    }

    /**
     * Reads a function and subfunction pair. 14/2 starts a line step on a thread, 16/0 and 17/0
     * return the debugger's total and free memory, and any other pair answers -6.
     */
    public void iprobe_private_call_function() throws Exception
    {
	int function = ib.readInt();
	int subfunction = ib.readInt();
	debugIO.debug("call_function " + Integer.toString(function));
	if ( function == 14 &&
	     subfunction == 2 )
	{
	    // stepType 0 steps over calls with next(); any other value uses step(true).
	    int stepType = ib.readInt();
	    debugIO.debug("type is " + Integer.toString(stepType));
	    int h = ib.readInt();
	    // An unknown thread handle still answers with the command code 38 after the status, like
	    // the success reply.
	    master_thread_list_node e = mtl.find_thread_by_handle(h);
	    if ( e == null )
	    {
		ob.writeInt(-5);
		ob.writeInt(38);
		return;
	    }
	    RemoteThread rt = e.rthread;
	    // Module and thread lists are cleared before execution resumes because the callbacks
	    // rebuild them from the new stop position.
	    mml.clear();
	    mtl.clear();
	    ee.prepare_for_execution();
	    inStep = true;
	    running = true; /* do this *before* doing the thread */
	    if ( stepType == 0 )
		rt.next();
	    else
		rt.step(true);
	    e = null;
	    ob.writeInt(0);
	    ob.writeInt(38);
	}
	else if ( function == 16 &&
		  subfunction == 0 )
	{
	    int size = 0;
	    try
	    {
		// If the query fails, the status becomes -13 and the size sent is 0, so the reply always
		// has two integers.
		size = rd.totalMemory();
		ob.writeInt(0);
	    }
	    catch ( Exception e )
	    {
		ob.writeInt(-13);
	    }
	    ob.writeInt(size);
	}
	else if ( function == 17 &&
	     subfunction == 0 )
	{
	    int size = 0;
	    try {
		size = rd.freeMemory();
		ob.writeInt(0);
	    }
	    catch ( Exception e )
	    {
		ob.writeInt(-13);
	    }
	    ob.writeInt(size);
	}
	else
	{
	    ob.writeInt(-6);
	}
    }

    /**
     * Removes a line breakpoint using the module's cached class. Answers -5 for an unknown module
     * handle or when the debugger returns a non-empty message, and -13 when no class is cached.
     */
    public void iprobe_private_clear_breakpoints() throws Exception
    {
	int m = ib.readInt();
	int l = ib.readInt();
	master_module_list_node e = mml.find_module_by_handle(m);
	debugIO.debug("clear_breakpoints called module " + Integer.toString(m) +
		     " line " + Integer.toString(l));
	if ( e == null )
	    ob.writeInt(-5);
	else
	{
	    RemoteClass r = e.rclass;
	    if ( r == null )
		ob.writeInt(-13);
	    else
	    {
		// An empty returned string means success; any text is the debugger's error message.
		String str = r.clearBreakpointLine(l);
		if ( str.length() != 0 )
		{
		    debugIO.debug("RemoteClass.clearBreakpointLine failed '" + str +
				  "'");
		    ob.writeInt(-5);
		}
		else
		    ob.writeInt(0);
	    }
	}
    }

    /**
     * Marks a thread as frozen so that a RESUME_RESUME resume leaves it suspended. This only works
     * while stopped (-1 while running), and not on the thread held for RESUME_CONT (-6) or on one
     * that is already frozen (-4).
     */
    public void iprobe_private_freeze_thread() throws Exception
    {
	int h = ib.readInt();
	debugIO.debug("freeze_thread called thread " + Integer.toString(h));
	if ( running == true )
	    ob.writeInt(-1);
	else
	{
	    master_thread_list_node t = mtl.find_thread_by_handle(h);
	    if ( t == null )
		ob.writeInt(-5);
	    else
	    {
		if ( t.rthread == null )
		    ob.writeInt(-13);
		else if ( t.rthread == interrupted_thread )
		    ob.writeInt(-6);
		else if ( t.frozen == true )
		    ob.writeInt(-4);
		else
		{
		    t.frozen = true;
		    ob.writeInt(0);
		}
	    }
	}
    }

    /**
     * Stops tracking execution and switches the next resume to RESUME_RESUME, which resumes each
     * unfrozen thread individually. Both lists are refreshed first so their handles match the
     * program's current threads and classes. The reply is 0 even when no program is running.
     */
    public void iprobe_private_halt_task() throws Exception
    {
	debugIO.debug("halt_task called");
	if ( app != null && defunct == false )
	{
	    mtl.refresh(app);
	    debugIO.debug("halt_task master thread list refreshed");
	    // The module list is refreshed only when the program still has threads.
	    if ( mtl.trueSize() != 0 )
	    {
		mml.refresh(rd);
		debugIO.debug("halt_task master module list refreshed");
	    }
	    running = false;
	    resume_type = RESUME_RESUME;
	}
	ob.writeInt(0);
    }

    /**
     * Reads a main class name and an optional option string, then prepares args for the first
     * resume. The class must be found by the debugger, otherwise the reply is -14.
     */
    public void iprobe_private_launch_then_attach()
	throws Exception
    {
	debugIO.debug("launch_then_attach called");
	if ( defunct == true )
	{
	    ob.writeInt(-6);
	    return;
	}
	// Both lengths come first, then the name bytes, then the option bytes; they are read before
	// the app check so that the rest of the block is consumed either way.
	int nl = ib.readInt();
	int el = ib.readInt();
	byte nbytes[] = readBytes(nl);
	// The String(byte[], int hibyte) constructor turns each byte into one character with a zero
	// high byte.
	String fn = new String(nbytes,0);
	StringTokenizer st = null;
	int argcount = 0;
	if ( el != 0 )
	{
	    byte ebytes[] = readBytes(el);
	    String options = new String(ebytes,0);
	    st = new StringTokenizer(options);
	    // Options are split on whitespace, so "-v 3" gives args {name, "-v", "3"}.
	    argcount = st.countTokens();
	}
	if ( app != null )
	{
	    ob.writeInt(-6);
	    return;
	}
	args = new String[argcount + 1];
	args[0] = fn;
	for ( int i = 0 ; i < argcount ; i++ )
	    args[i+1] = st.nextToken();
	RemoteClass rc = rd.findClass(fn);
	if ( rc != null )
	{
	    mml.find_module_and_add(rc);
	    resume_type = RESUME_RUN;
	    ob.writeInt(0);
	}
	else
	    ob.writeInt(-14);
    }

    /**
     * Drains the queue into one reply of status 0, a count and that many events. An empty queue
     * answers -1 while running and -2 when stopped.
     */
    public void iprobe_private_query_all_events() throws Exception
    {
	int i;
	debugIO.debug("query_all_events called (size " + Integer.toString(eq.size()) + 
		      " running " + running + ")");
	if ( eq.isEmpty() )
	{
	    if ( running )
		ob.writeInt(-1);
	    else
		ob.writeInt(-2);
	}
	else
	{
	    // The count is taken once, so events queued after this point stay for the next query.
	    int count = eq.size();
	    ob.writeInt(0);
	    ob.writeInt(count);
	    for ( i = 0 ; i < count ; i++ )
	    {
		event e = eq.dequeue_event();
		ob.writeEvent(e);
	    }
	}
    }

    /**
     * Reports the module handle, line, pc and depth of a thread's current frame.
     */
    public void iprobe_private_read_all_gprs() throws Exception
    {
	debugIO.debug("read_all_gprs called");
	int h = ib.readInt();
	master_thread_list_node t = mtl.find_thread_by_handle(h);
	if ( t == null )
	    ob.writeInt(-5);
	else
	{
	    debugIO.debug("read_all_gprs 1");
	    int frameIdx = t.rthread.getCurrentFrameIndex();
	    debugIO.debug("read_all_gprs 2 frameIdx " + Integer.toString(frameIdx));
	    RemoteStackFrame rstack[] = t.rthread.dumpStack();
	    int totalFrames = rstack.length;
	    debugIO.debug("read_all_gprs 3 totalFrames " + Integer.toString(totalFrames));
 	    RemoteStackFrame rsf = null;
	    try
		{
		    rsf = rstack[frameIdx];
		    debugIO.debug("read_all_gprs 4");
		    RemoteClass rc = rsf.getRemoteClass();
		    int m = mml.find_module_by_id(rc.getId()).handle;
		    debugIO.debug("read_all_gprs 5 module " + Integer.toString(m));
		    int l = rsf.getLineNumber();
		    debugIO.debug("read_all_gprs 6 line " + Integer.toString(l));
		    int pc = rsf.getPC();
		    debugIO.debug("read_all_gprs 7 pc " + Integer.toString(pc));
		    ob.writeInt(0);
		    ob.writeInt(m);
		    ob.writeInt(l);
		    ob.writeInt(pc);
		    // The depth is counted from the bottom of the stack: with 5 frames and current index 0
		    // this sends 5, the same number read_data takes to select that frame.
		    ob.writeInt(totalFrames - frameIdx);
		}
		catch(IllegalAccessError iae) {
		    debugIO.debug("Couldn't read gprs (IllegalAccessError)");
		    ob.writeInt(-14);
		}
	}
    }

    /**
     * Returns the module handle, line and pc of frame f of a thread, where f counts from the
     * bottom of the stack.
     */
    public void iprobe_private_read_data() throws Exception
    {
	int h = ib.readInt();
	int f = ib.readInt();
	debugIO.debug("read_data " + Integer.toString(h) + 
		     " " + Integer.toString(f) +
		     " called");
	master_thread_list_node t = mtl.find_thread_by_handle(h);
	if ( t == null )
	    ob.writeInt(-5);
	else
	{
	    RemoteStackFrame rsf[] = t.rthread.dumpStack();
	    int totalFrames = rsf.length;
	    debugIO.debug("there are " + 
			  Integer.toString(totalFrames) +
			  " frames on the stack");
	    // Valid f runs from 1 to the stack depth. With 4 frames, f = 1 selects rsf[3] and f = 4
	    // selects rsf[0], the top.
	    if ( f > totalFrames || f < 1 )
		ob.writeInt(-5);
	    else
	    {
		// Frames are counted from the bottom of the stack
		RemoteStackFrame asf =
		    rsf[totalFrames - f];
		rsf = null;
		RemoteClass rc = asf.getRemoteClass();
		int lineno = asf.getLineNumber();
		int pc = asf.getPC();
		asf = null;
		master_module_list_node m = 
		    mml.find_module_and_add(rc);
		ob.writeInt(0);
		ob.writeInt(m.handle);
		ob.writeInt(lineno);
		ob.writeInt(pc);
	    }
	}
    }

    /**
     * Sends a module's handle and its name as bytes followed by a zero terminator. Names longer
     * than 256 characters answer -7, and unknown handles answer -5.
     */
    public void iprobe_private_request_module_info() throws Exception
    {
	debugIO.debug("request_module_info called");
	int h = ib.readInt();
	master_module_list_node m = mml.find_module_by_handle(h);
	if ( m == null )
	    ob.writeInt(-5);
	else if ( m.name.length() > 256 )
	    ob.writeInt(-7);
	else
	{
	    ob.writeInt(0);
	    ob.writeInt(m.handle);
	    ob.writeBytes(m.name);
	    ob.writeByte(0);
	}
    }

    /**
     * Sends status 0, the number of modules passing the name filter set through passthrough, then
     * their handles.
     */
    public void iprobe_private_request_modules() throws Exception
    {
	int n = 0;
	
	int mlc = 0;
	Enumeration mlen = null;
	Enumeration mel = null;
	
	debugIO.debug("request_modules called");

	if ( defunct == true )
	    ob.writeInt(-14);
	else
	{
	    // The size and enumerations are taken under the list's lock; a second enumeration is
	    // needed because counting consumes the first.
	    synchronized(mml)
	    {
		n = mml.size();
		mel = mml.elements();
		if (mml.module_filter != null)
		    mlen = mml.elements();
		    
	    }

	    // Count the modules that pass the filter before sending them
	    if (mml.module_filter != null)
		{
		    for (int i = 0 ; i < n ; i++)
			{
			    master_module_list_node moduleNode = (master_module_list_node)mlen.nextElement();
			    // A module passes when its class name occurs anywhere inside the filter string.
			    if (mml.module_filter.indexOf(moduleNode.rclass.getName()) != -1)
				mlc++;
			}
		}
	    else
		mlc = n;
	    ob.writeInt(0);
	    ob.writeInt(mlc);
	    for ( int i = 0 ; i < n ; i++ )
	    {
		master_module_list_node rn = 
		    (master_module_list_node)mel.nextElement();
		if (mml.module_filter == null ||
		    mml.module_filter.indexOf(rn.rclass.getName()) != -1)
		    {
			ob.writeInt(rn.handle);
		    }
	    }
	}
    }
    
    /**
     * Reads a length-prefixed command string. "set CAT_MODULE_LIST=" (20 characters) stores the
     * rest as the module filter, so "set CAT_MODULE_LIST=Foo Bar" stores "Foo Bar". Anything else
     * goes to the expression evaluator.
     */
    public void iprobe_private_request_passthrough() throws Exception
    {
	int l = ib.readInt();
	byte [] cmdbytes = readBytes(l);
	String cmd = new String(cmdbytes,0);
	debugIO.debug("request_passthrough " + cmd);

	String response = null;

	if (cmd.startsWith("set CAT_MODULE_LIST="))
	    mml.module_filter = cmd.substring(20);
	else
	    response = ee.handle_request(cmd);
	// A null response, including the filter-setting case, is answered with "OK".
	if (response == null)
	    response = "OK";

	ob.writeInt(0);
	ob.writeBytes(response);
    }
    
    /**
     * Sends status 0, the thread count, then each handle.
     */
    public void iprobe_private_request_threads() throws Exception
    {
	int n = 0;
	Enumeration e = null;

	debugIO.debug("request_threads called");
	
 	if ( defunct == true )
	    ob.writeInt(-14);
	else
	{
	    synchronized(mtl)
	    {
		n = mtl.size();
		e = mtl.elements();
	    }

	    ob.writeInt(0);
	    ob.writeInt(n);
	    for ( int i = 0 ; i < n ; i++ )
	    {
		master_thread_list_node t = 
		    (master_thread_list_node)e.nextElement();
		// Frozen threads are reported with a negated handle
		if ( t.frozen )
		    ob.writeInt(-t.handle);
		else
		    ob.writeInt(t.handle);
	    }
	}
    }

    /**
     * Starts or restarts execution according to resume_type, then answers 0 and the command code
     * 26. If execution is already outstanding, it only answers.
     */
    public void iprobe_private_resume() throws Exception
    {
	debugIO.debug("resume called");
	if ( defunct == true )
	{
	    ob.writeInt(-6);
	    return;
	}
	if ( running == false )
	{
	    // Set before the program runs, so a callback fired immediately finds a waiting request and
	    // sends its event directly.
	    running = true;
	    mml.clear();
	    ee.prepare_for_execution();
	    if ( resume_type == RESUME_RUN )
	    {
		mtl.clear();
		// args is only set by launch_then_attach, so that command has to come before the first
		// resume.
		app = rd.run(args.length,args);
	    }
	    else if ( resume_type == RESUME_CONT )
	    {
		mtl.clear();
		interrupted_thread.cont();
		interrupted_thread = null;
	    }
	    else if ( resume_type == RESUME_RESUME )
	    {
		Enumeration e = mtl.elements();
		while ( e.hasMoreElements() )
		{
		    master_thread_list_node t =
			(master_thread_list_node)e.nextElement();
		    if ( t.frozen == false )
			t.rthread.resume();
		    // Every node drops its thread reference, frozen or not; a refresh is needed before
		    // those threads can be used again.
		    t.rthread = null;
		}
	    }
	}
	ob.writeInt(0);
	ob.writeInt(26);
    }

    /**
     * Sets a line breakpoint. Unlike clear_breakpoints, the class is looked up again by module
     * name rather than taken from the cached node.
     */
    public void iprobe_private_set_breakpoints() throws Exception
    {
	int m = ib.readInt();
	int l = ib.readInt();
	master_module_list_node e = mml.find_module_by_handle(m);
	debugIO.debug("set_breakpoints called module " + Integer.toString(m) +
		     " line " + Integer.toString(l));
	if ( e == null )
	    ob.writeInt(-5);
	else
	{
	    RemoteClass r = rd.findClass(e.name);
	    if ( r == null )
		ob.writeInt(-13);
	    else
	    {
		String str = r.setBreakpointLine(l);
		if ( str.length() != 0 )
		{
		    debugIO.debug("RemoteClass.setBreakpointLine returned '" + str +
				  "'");
		    ob.writeInt(-5);
		}
		else
		    ob.writeInt(0);
	    }
	}
    }

    /**
     * Single-steps one thread with step(false), then answers a status and the command code 29.
     * Unknown handles answer -13 and frozen threads answer -4. A defunct session answers -5.
     */
    public void iprobe_private_step_thread() throws Exception
    {
	int h = ib.readInt();
	debugIO.debug("step_thread " + Integer.toString(h) +
		     " called");
	if ( defunct == true )
	{
	    ob.writeInt(-5);
	    ob.writeInt(29);
	}
	else
	{
	    master_thread_list_node t = mtl.find_thread_by_handle(h);
	    if ( t == null )
	    {
		ob.writeInt(-13);
		ob.writeInt(29);
	    }
	    else if ( t.frozen )
	    {
		ob.writeInt(-4);
		ob.writeInt(29);
	    }
	    else
	    {
		RemoteThread rt = t.rthread;
		mml.clear();
		mtl.clear();
		ee.prepare_for_execution();
		inStep = true;
		running = true; 
		rt.step(false);
		ob.writeInt(0);
		ob.writeInt(29);
	    }
	}
    }

    /**
     * Reverses freeze_thread under the same rules, answering -3 when the thread is not frozen.
     */
    public void iprobe_private_thaw_thread() throws Exception
    {
	int h = ib.readInt();
	debugIO.debug("thaw_thread called thread " + Integer.toString(h));
	if ( running == true )
	    ob.writeInt(-1);
	else
	{
	    master_thread_list_node t = mtl.find_thread_by_handle(h);
	    if ( t == null )
		ob.writeInt(-5);
	    else
	    {
		if ( t.rthread == null )
		    ob.writeInt(-13);
		else if ( t.rthread == interrupted_thread )
		    ob.writeInt(-6);
		else if ( t.frozen == false )
		    ob.writeInt(-3);
		else
		{
		    t.frozen = false;
		    ob.writeInt(0);
		}
	    }
	}
    }

    /**
     * Serves one command block per iteration until detach (2) or terminate (30). Unknown codes
     * answer -6.
     */
    public void dispatchLoop() throws Exception
    {
	boolean finished = false;
	while ( true )
	{
	    ib = cl.receiveBlock();
	    int cmd = ib.readInt();
	    switch ( cmd )
	    {
	    case 2:
		debugIO.debug("detach called");
		finished = true;
		break;
	    case 30:
		debugIO.debug("terminate called");
		finished = true;
		break;
	    case 4:
		iprobe_private_launch_then_attach();
		break;
	    case 23:
		iprobe_private_halt_task();
		break;
	    case 26:
		iprobe_private_resume();
		break;
	    case 29:
		iprobe_private_step_thread();
		break;
	    case 38:
		iprobe_private_call_function();
		break;
	    case 7:
		iprobe_private_read_data();
		break;
	    case 27:
		iprobe_private_set_breakpoints();
		break;
	    case 19:
		iprobe_private_clear_breakpoints();
		break;
	    case 5:
		iprobe_private_read_all_gprs();
		break;
	    case 25:
		iprobe_private_query_all_events();
		break;
	    case 13:
		iprobe_private_request_threads();
		break;
	    case 22:
		iprobe_private_freeze_thread();
		break;
	    case 32:
		iprobe_private_thaw_thread();
		break;
	    case 35:
		iprobe_private_request_modules();
		break;
	    case 34:
		iprobe_private_request_module_info();
		break;
	    case 40:
		iprobe_private_request_passthrough();
		break;
	    default:
		ob.writeInt(-6);
		break;
	    }
	    // On detach or terminate, the program is stopped if launched, the debugger is closed and a
	    // 0 status is added before the final send.
	    if ( finished )
	    {
		if ( app != null )
		    app.stop();
		rd.close();
		ob.writeInt(0);
	    }
	    // A reply is only sent when the handler wrote something into ob.
	    if ( ob.size() > 0 )
	    {
		debugIO.debug("call returning");
		cl.sendBlock(ob);
	    }
	    if ( finished )
		return;
	}
    }

    /**
     * Reports the start-up status as a short over the link, then serves commands until the link
     * closes or an exception ends the loop. Either way the debugger is closed.
     */
    public static void main(final String args[])
    {
	alratro_2 jp = null;
	int rc = 0;
	try
	{
	    jp = new alratro_2(args);
	}
	catch ( Exception exc )
	{
	    System.out.println("alratro could not instantiate jp");
	    rc = -1;
	}
	try
	{
	    // The status goes out as a short before any command is read; a failed start opens its
	    // own link to send it.
	    outputBuffer ob = jp == null ? new outputBuffer() : jp.ob;
	    ob.writeShort(rc);
	    (jp == null ? new commLink(args[0]) : jp.cl).sendBlock(ob);
	}
	catch ( Exception exc )
	{
	    System.out.println("alratro could not send rc to jdaemon");
	    return;
	}
	// After a failed start, the -1 status has been sent and the process stops without entering the
	// loop.
	if ( rc == -1 )
	    return;
	System.out.println("alratro instantiated");
	try
	{
	    jp.dispatchLoop();
	}
    	catch ( EOFException exc1 )
	{
	    // End of input on the link is treated as a normal disconnect rather than an error.
	    System.out.println("alratro connection to main thread closed");
	    jp.rd.close();
	}
	catch ( Exception exc1 )
	{
	    System.out.println("alratro exception " + exc1.toString() +
			       " occurred");
	    System.out.println("alratro exception message '" +
			       exc1.getMessage() + "'");
	    exc1.printStackTrace(System.out);
	    jp.rd.close();
	}
    }
}
