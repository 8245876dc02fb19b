package alratro;

import sun.tools.debug.RemoteClass;

public final class master_module_list_node {
    public int id;
    public int handle;
    public String name;
    public RemoteClass rclass;
    /**
     * Set once the module has been announced (event 8) since the last run or step.
     */
    public boolean notified;

    public master_module_list_node( int id, int handle, RemoteClass rclass ) {
        this.id = id;
        this.handle = handle;
        this.name = rclass.getName();
        this.rclass = rclass;
    }
}
