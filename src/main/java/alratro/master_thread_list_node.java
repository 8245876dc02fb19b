/*
 * Record of one debugged thread: its id, handle, remote thread and whether it is frozen.
 */
package alratro;

import sun.tools.debug.RemoteThread;

public final class master_thread_list_node {
    public int id;
    public int handle;
    public RemoteThread rthread;
    public boolean frozen;

    public master_thread_list_node( int id, int handle ) {
        this.id = id;
        this.handle = handle;
    }
}
