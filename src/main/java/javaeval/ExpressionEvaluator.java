package javaeval;

import java.util.Hashtable;
import java.util.StringTokenizer;

import alratro.master_module_list;
import alratro.master_thread_list;
import alratro.master_thread_list_node;

import sun.tools.debug.RemoteDebugger;
import sun.tools.debug.RemoteObject;
import sun.tools.debug.RemoteStackFrame;
import sun.tools.debug.RemoteStackVariable;
import sun.tools.debug.RemoteThread;
import sun.tools.debug.RemoteValue;

/**
 * Answers passthrough requests: "print H EXPR" prints EXPR in the current frame of the stopped
 * thread with handle H.
 */
public class ExpressionEvaluator {
    private master_thread_list mtl;
    /**
     * Stack frames by thread handle, read at a stop; they hold only until the thread runs again.
     */
    private Hashtable frames = new Hashtable();

    /**
     * Threads are found through mtl; rd and mml are not needed.
     */
    public ExpressionEvaluator( RemoteDebugger rd, master_thread_list mtl, master_module_list mml ) {
        this.mtl = mtl;
    }

    /**
     * Called before every run or step.
     */
    public void prepare_for_execution() {
        frames.clear();
    }

    public String handle_request( String cmd ) {
        StringTokenizer st = new StringTokenizer( cmd );
        if ( st.countTokens() != 3 || !st.nextToken().equals( "print" ) )
            return "unknown request '" + cmd + "'";
        String h = st.nextToken();
        String expr = st.nextToken();
        try {
            // handles are negative; request_threads lists a frozen thread's negated
            master_thread_list_node t = mtl.find_thread_by_handle( -Math.abs( Integer.parseInt( h ) ) );
            if ( t == null || t.rthread == null )
                return "no thread " + h;
            RemoteThread rt = t.rthread;
            String status = rt.getStatus();
            if ( !status.equals( "at breakpoint" ) && !status.equals( "suspended" ) )
                return "thread " + h + " is not stopped";
            RemoteStackFrame f[] = (RemoteStackFrame []) frames.get( new Integer( t.handle ) );
            if ( f == null ) {
                f = rt.dumpStack();
                frames.put( new Integer( t.handle ), f );
            }
            RemoteStackFrame frame = f[rt.getCurrentFrameIndex()];
            StringTokenizer names = new StringTokenizer( expr, "." );
            String name = names.nextToken();
            RemoteValue v = null;
            // the first name: a local variable or this, a field of this, or a static field
            RemoteStackVariable var = frame.getLocalVariable( name );
            if ( var != null )
                v = var.getValue();
            else if ( (var = frame.getLocalVariable( "this" )) != null )
                v = ((RemoteObject) var.getValue()).getFieldValue( name );
            if ( v == null )
                v = frame.getRemoteClass().getFieldValue( name );
            if ( v == null )
                return name + " not found";
            while ( names.hasMoreTokens() ) {
                String field = names.nextToken();
                if ( !(v instanceof RemoteObject) )
                    return name + " is not an object";
                v = ((RemoteObject) v).getFieldValue( field );
                if ( v == null )
                    return "no field " + field + " in " + name;
                name = name + "." + field;
            }
            return v.description();
        } catch ( NumberFormatException e ) {
            return "no thread " + h;
        } catch ( Exception e ) {
            return "cannot print " + expr + ": " + e;
        }
    }
}
