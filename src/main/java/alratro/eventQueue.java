package alratro;

import java.util.Vector;

/**
 * Events waiting for the daemon, first in, first out.
 */
public final class eventQueue {
    private Vector v = new Vector();

    public synchronized void enqueue_event( event e ) {
        v.addElement( e );
    }

    /**
     * null when empty.
     */
    public synchronized event dequeue_event() {
        if ( v.isEmpty() )
            return null;
        event e = (event) v.firstElement();
        v.removeElementAt( 0 );
        return e;
    }

    public synchronized int size() {
        return v.size();
    }

    public synchronized boolean isEmpty() {
        return v.isEmpty();
    }
}
