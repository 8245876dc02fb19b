package alratro;

import java.util.Enumeration;
import java.util.Hashtable;

import sun.tools.debug.RemoteClass;
import sun.tools.debug.RemoteDebugger;

/**
 * The classes seen in the debugged program, by id and by handle.
 */
public final class master_module_list {

    /**
     * The list queues no event on eq itself: its callers announce modules through notified.
     */
    public master_module_list( eventQueue eq ) {
    }

    private Hashtable mml_by_id = new Hashtable();
    private Hashtable mml_by_handle = new Hashtable();
    /**
     * Handles count up from 1 and are never reused.
     */
    private int next_module_handle = 1;
    private Object lock = new Object();
    /**
     * Set by passthrough "set CAT_MODULE_LIST=names"; null lists every module.
     */
    public String module_filter = null;

    public void delete_module( master_module_list_node mmln ) {
        mml_by_id.remove( new Integer(mmln.id) );
        mml_by_handle.remove( new Integer(mmln.handle) );
    }

    public master_module_list_node find_module_by_handle( int handle ) {
        return (master_module_list_node) mml_by_handle.get( new Integer(handle) );
    }

    public master_module_list_node find_module_by_id( int id ) {
        return (master_module_list_node) mml_by_id.get( new Integer(id) );
    }

    /**
     * The node for this class, or a new one; a node found again takes the class given.
     */
    public master_module_list_node find_module_and_add( RemoteClass rc ) {
        Integer y = new Integer( rc.getId() );
        synchronized( lock ) {
            master_module_list_node mmln = (master_module_list_node) mml_by_id.get( y );
            if ( mmln != null ) {
                mmln.rclass = rc;
                return mmln;
            }
            mmln = new master_module_list_node( rc.getId(), next_module_handle++, rc );
            mml_by_id.put( y, mmln );
            mml_by_handle.put( new Integer(mmln.handle), mmln );
            return mmln;
        }
    }

    /**
     * Adds every class that the debugger has loaded.
     */
    public synchronized void refresh( RemoteDebugger rd ) throws Exception {
        RemoteClass [] rclasses = rd.listClasses();
        debugIO.debug( "mml.refresh " + Integer.toString(rclasses.length) + " classes" );
        for ( int i=0; i<rclasses.length; i++ )
            find_module_and_add( rclasses[i] );
    }

    /**
     * Called before every run or step: nodes and handles stay, and the next stop announces again
     * the modules that it reports.
     */
    public void clear() {
        Enumeration el = elements();
        while ( el.hasMoreElements() )
            ((master_module_list_node) el.nextElement()).notified = false;
    }

    public int size() {
        return mml_by_handle.size();
    }

    public Enumeration elements() {
        return mml_by_handle.elements();
    }
}
