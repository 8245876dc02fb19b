package alratro;

/**
 * Six ints: type, module handle, thread handle, line, pc, extra.
 */
public final class event {
    public int type, module, thread, line, pc, extra;

    public event( int type, int module, int thread, int line, int pc, int extra ) {
        this.type = type;
        this.module = module;
        this.thread = thread;
        this.line = line;
        this.pc = pc;
        this.extra = extra;
    }
}
