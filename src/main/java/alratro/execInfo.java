package alratro;

/**
 * Where a thread stopped.
 */
public final class execInfo {
    public master_thread_list_node thread;
    public master_module_list_node module;
    public int line;
    public int pc;
}
