/*
 * Keeps an index of remote debugger threads, keyed both by remote thread id and by a locally
 * assigned negative handle, and reports additions and removals through the event queue.
 * find_thread_and_add registers threads and is called by refresh. refresh suspends the listed
 * nodes, drops nodes whose remote reference is null through delete_thread, and registers the class
 * of each live thread's top stack frame with the module list. When the table is empty, elements
 * and size present a single placeholder node with handle -1, and placeholder_returned records that
 * this happened.
 */
package alratro;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sun.tools.debug.RemoteClass;
import sun.tools.debug.RemoteStackFrame;
import sun.tools.debug.RemoteThread;
import sun.tools.debug.RemoteThreadGroup;

public final class master_thread_list  {

    public master_thread_list( eventQueue eq, master_module_list ml ) {
        this.eq = eq;
        this.mml = ml;
        this.placeholder_returned = false;
    }

    private Hashtable mtl_by_id = new Hashtable();
    private Hashtable mtl_by_handle = new Hashtable();
    /**
     * Handles count down from -1, so the first thread added gets -1, the same handle the
     * empty-list placeholder uses, and the next gets -2.
     */
    private int next_thread_handle = -1;
    /**
     * Guards only the insert path in find_thread_and_add, while refresh synchronizes on this
     * object instead.
     */
    private Object lock = new Object();
    private eventQueue eq;
    private master_module_list mml;
    /**
     * Set once elements has handed out the placeholder, and it decides whether the thread that
     * later receives handle -1 is announced.
     */
    private boolean placeholder_returned;


    /**
     * The event with code 3 is queued only if the handle was still in the table, so deleting the
     * same node twice announces it once. Clearing rthread leaves the node with no remote reference
     * for any caller still holding it.
     */
    public void delete_thread( master_thread_list_node mtln ) throws Exception {
        mtl_by_id.remove( new Integer(mtln.id) );
        if ( mtl_by_handle.remove( new Integer(mtln.handle) ) != null )
            eq.enqueue_event( new event( 3, 0, mtln.handle, 0, 0, 0) );
        mtln.rthread = null;
    }

    public master_thread_list_node find_thread_by_handle( int handle ) {
        return (master_thread_list_node) mtl_by_handle.get( new Integer( handle ) );
    }

    public master_thread_list_node find_thread_by_id( int id ) {
        return (master_thread_list_node) mtl_by_id.get( new Integer( id ) );
    }


    /**
     * Returns the existing node for the thread's id, or creates one with the next handle. The
     * first lookup is unlocked, and it is repeated under the lock so two callers racing on one id
     * end up sharing a single node. A zombie thread gets a node but no rthread, so a later refresh
     * deletes it.
     */
    public master_thread_list_node find_thread_and_add( RemoteThread rt )
    throws Exception {
        String rthread_status = rt.getStatus();
        int rthread_id = rt.getId();
        master_thread_list_node mtln;

        // check whether have seen this thread before
        Integer y = new Integer( rthread_id );
        mtln = (master_thread_list_node) mtl_by_id.get( y );
        if ( mtln != null ) {  // have seen this thread before, and it is in our mtl
            if ( rthread_status.compareTo( "zombie" )!= 0 )
                mtln.rthread = rt;
            return mtln;
        }

        // not sure we have seen this thread before, but any other thread
        // might be deleting from the same mtl
        int h = 0;
        synchronized( lock ) {

            if ( (mtln = (master_thread_list_node) mtl_by_id.get( y )) != null )
                return mtln;  // lost race -- another thread added it

            // Example: after handles -1 and -2 are given out, h becomes -3 and the counter -4.
            // Only handle -1 is left unannounced, and only when elements already returned the
            // placeholder with that handle.
            h = next_thread_handle--;
            mtln = new master_thread_list_node( rthread_id, h );

            if ( mtl_by_id.put( y, mtln ) != null ) throw new Exception( "Attempted to add duplicate thread (id) to mtl" );  //should never happen!
            y = new Integer( h );
            if ( mtl_by_handle.put( y, mtln ) != null ) throw new Exception( "Attempted to add duplicate thread (handle) to mtl" );  // should never happen!
            if ( rthread_status.compareTo( "zombie" ) != 0 )
                mtln.rthread = rt;
        }
        // if it is the special thread then don't send anything, because it
        // never gets deleted
        if ( h != -1 || !placeholder_returned )
            eq.enqueue_event( new event( 2, 0, h, 0, 0, 0) );

        return mtln;
    }


    /**
     * Makes three passes: add every thread listThreads returns for the group, suspend each node
     * that has a remote reference, then delete dead nodes or register modules for live ones.
     */
    public synchronized void refresh( RemoteThreadGroup rthrgrp )
    throws Exception {

        debugIO.debug( "mtl.refresh 1" );
        RemoteThread [] rthreads = rthrgrp.listThreads( true );

        //add any threads to list that aren't there
        debugIO.debug( "mtl.refresh 2" );
        for ( int i=0; i<rthreads.length; i++ )
            find_thread_and_add( rthreads[i] );

        // pause all threads (prevent breakpoints, etc) so threads
        // don't mess up the dumpStack()'s
        debugIO.debug( "mtl.refresh 3" );
        Enumeration el = elements();
        // Each pass needs its own enumeration because the suspend loop uses up the first. size
        // returns at least 1, which matches the one-node placeholder enumeration when the table is
        // empty.
        Enumeration el2 = elements();
        int mtl_size = size();
        debugIO.debug( "mtl.refresh 4" );
        for ( int i=0; i<mtl_size && el.hasMoreElements(); i++ ) {
            master_thread_list_node mtln = (master_thread_list_node) el.nextElement();
            if ( mtln.rthread != null )
                mtln.rthread.suspend();
        }
        debugIO.debug( "mtl.refresh 5 suspended " +
                       Integer.toString(mtl_size) + " threads" );

        // update threads
        for ( int i=0; i<mtl_size && el2.hasMoreElements(); i++ ) {
            master_thread_list_node mtln = (master_thread_list_node) el2.nextElement();
            // A null reference means the thread was a zombie or was cleared, so the node is
            // removed and its removal is announced.
            if ( mtln.rthread == null )
                delete_thread( mtln );
            else {
                String status = mtln.rthread.getStatus();
                debugIO.debug( "Thread ID "+Integer.toString(mtln.id)+" status is "+status );
                // Only threads in these three states have their stack dumped, and any other status
                // leaves the node as it is.
                if ( status.compareTo("suspended") == 0 ||
                     status.compareTo("at breakpoint") == 0 ||
                     status.compareTo("running") == 0 ) {
                    RemoteStackFrame [] rstkframe;
                    RemoteStackFrame rsf_first;

                    debugIO.debug( "mtl.refresh 6" );
                    rstkframe = mtln.rthread.dumpStack();
                    debugIO.debug( "mtl.refresh 7" );
                    // The top frame at index 0 supplies the class that gets registered.
                    rsf_first = rstkframe[0];
                    debugIO.debug( "mtl.refresh 8" );
                    RemoteClass rc = rsf_first.getRemoteClass();   

                    // add class of first frame to mml
                    debugIO.debug( "mtl.refresh 9" );
                    master_module_list_node mml_node = mml.find_module_and_add( rc );
                    debugIO.debug( "mtl.refresh 10" );

                    // queue a notification for this module once
                    if ( mml_node.notified == false ) {
                        mml_node.notified = true;
                        eq.enqueue_event( new event( 8,
                                                     mml_node.handle, 0, 0, 0, 0) );
                    }
                }
            }
        }
    }  // re-fresh

    /**
     * Nulls every remote reference without removing nodes. On the next refresh, threads the group
     * still lists get their reference back unless zombie, and the rest are deleted.
     */
    public void clear() {
        Enumeration el = elements();
        int mtl_size = size();
        for ( int i=0; i<mtl_size && el.hasMoreElements(); i++ ) {
            master_thread_list_node mtln =
                (master_thread_list_node) el.nextElement();
            mtln.rthread = null;   // drop the thread reference
        }
    }

    /**
     * Reports 1 for an empty table to match the placeholder node that elements returns, while
     * trueSize gives the real count.
     */
    public int size() {
        int i = mtl_by_handle.size();
        return i == 0 ? 1 : i;
    }

    public int trueSize() {
        return mtl_by_handle.size();
    }

    /**
     * Enumerates the nodes in the handle table, or a new one-node placeholder with id 0 and handle
     * -1 when the table is empty. The placeholder is never stored, so changes made to it are not
     * kept.
     */
    public Enumeration elements() {
        if ( mtl_by_handle.size() == 0 ) {
            placeholder_returned = true;
            // no threads in mtl, so return a placeholder node
            Vector vector = new Vector(1);
            vector.addElement( new master_thread_list_node( 0, -1 ) );
            return vector.elements();       
        }
        else
            return mtl_by_handle.elements();
    }
}
