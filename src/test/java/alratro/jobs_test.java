/*
 * Each test starts alratro_2.main through the probe rule, which plays the daemon over a loopback
 * socket, and drives it with blocks of ints whose first int is the command. Replies open with a
 * status: 0 on success, negative on refusal. Some commands echo their own number after that
 * status. Most tests launch sample, set a breakpoint with 27, run with 26 and then read the stop,
 * so they share the constants below and stopEvent.
 */
package alratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/* One test a job of ../shared/jobs.md, through alratro_2.main against sample in a debugged VM. */
public class jobs_test {
    /**
     * Source lines of sample: MAIN_LINE calls twice, PRINT_LINE prints the sum and TWICE_LINE is
     * the body of twice; editing sample moves them.
     */
    static final int MAIN_LINE = 13, PRINT_LINE = 14, TWICE_LINE = 22;
    /**
     * The block a run sends when it stops: a 0, then the six ints of an event of type 8 for module
     * 1, which is sample.
     */
    static final int STOP[] = { 0, 8, 1, 0, 0, 0, 0 };
    /**
     * Unprompted six-int event blocks: the end of thread -1, then the end of the program as all
     * zeros.
     */
    static final int THREAD_END[] = { 3, 0, -1, 0, 0, 0 }, PROGRAM_END[] = { 0, 0, 0, 0, 0, 0 };
    /**
     * ExternalResource runs before and after around each test, so every test gets its own debugged
     * VM.
     */
    @Rule
    public final probe p = new probe();

    /** The event of the stop just read: it follows its module's announcement. */
    int[] stopEvent() throws Exception {
        // Command 25 dequeues an event; here the reply starts with 0 and 1, and the event's six
        // ints follow in event's field order: type, module, thread, line, pc, extra.
        int e[] = p.call(25);
        assertArrayEquals(new int[] { 0, 1 }, Arrays.copyOf(e, 2));
        return Arrays.copyOfRange(e, 2, 8);
    }

    @Test
    public void startAnswersCommands() throws Exception {
        // Before any launch the start status is 0 and command 35 lists no modules: status 0, count
        // 0.
        assertEquals(0, p.status);
        assertArrayEquals(new int[] { 0, 0 }, p.call(35));
        // A debugged VM that cannot start: the status is -1.
        probe failed = new probe("-Xnosuch");
        // This probe is no rule, so before and after are called by hand; after closes the link so
        // that main can return.
        failed.before();
        failed.after();
        assertEquals(-1, failed.status);
    }

    @Test
    public void launch() throws Exception {
        // A class that does not exist gives -14; after sample has run to a stop, a second launch
        // gives -6.
        assertArrayEquals(new int[] { -14 }, p.call(4, 6, 0, "nosuch"));
        p.stopAt("", MAIN_LINE);
        assertArrayEquals(new int[] { -6 }, p.call(4, 14, 0, "alratro.sample"));
    }

    @Test
    public void resumeRunsThenContinues() throws Exception {
        p.launch("");
        p.call(27, 1, MAIN_LINE);
        p.call(27, 1, TWICE_LINE);
        // 26 answers {0, 26} at once, and the STOP block comes only when the thread reaches the
        // next breakpoint, so the second 26 carries the thread on from MAIN_LINE into twice.
        assertArrayEquals(new int[] { 0, 26 }, p.call(26));
        assertArrayEquals(STOP, p.reply());
        assertArrayEquals(new int[] { 5, 1, -1, MAIN_LINE }, Arrays.copyOf(stopEvent(), 4));
        assertArrayEquals(new int[] { 0, 26 }, p.call(26));
        assertArrayEquals(STOP, p.reply());
        assertArrayEquals(new int[] { 5, 1, -1, TWICE_LINE }, Arrays.copyOf(stopEvent(), 4));
    }

    @Test
    public void breakpoints() throws Exception {
        p.launch("");
        assertArrayEquals(new int[] { 0 }, p.call(27, 1, PRINT_LINE));
        assertArrayEquals(new int[] { -5 }, p.call(27, 9, PRINT_LINE));
        assertArrayEquals(new int[] { -5 }, p.call(27, 1, 20));
        // 19 clears the breakpoint once; clearing it again gives -5, and the run then goes to the
        // thread's end without stopping.
        assertArrayEquals(new int[] { 0 }, p.call(19, 1, PRINT_LINE));
        assertArrayEquals(new int[] { -5 }, p.call(19, 1, PRINT_LINE));
        p.call(26);
        assertArrayEquals(THREAD_END, p.reply());
    }

    @Test
    public void stopSendsFirstEvent() throws Exception {
        assertArrayEquals(STOP, p.stopAt("", MAIN_LINE));
    }

    @Test
    public void queryEvents() throws Exception {
        p.stopAt("", MAIN_LINE);
        int e[] = stopEvent();
        assertArrayEquals(new int[] { 5, 1, -1, MAIN_LINE }, Arrays.copyOf(e, 4));
        // extra is 0 for a breakpoint, and once the queue is empty 25 gives -2.
        assertEquals(0, e[5]);
        assertArrayEquals(new int[] { -2 }, p.call(25));
    }

    @Test
    public void stepInstruction() throws Exception {
        p.stopAt("", MAIN_LINE);
        int pc = stopEvent()[4];
        // 29 steps thread -1 by one instruction: the stop has type 4 on the same line with pc one
        // higher; unknown thread -7 gives -13 with 29.
        assertArrayEquals(new int[] { 0, 29 }, p.call(29, -1));
        assertArrayEquals(STOP, p.reply());
        assertArrayEquals(new int[] { 4, 1, -1, MAIN_LINE, pc + 1, 0 }, stopEvent());
        assertArrayEquals(new int[] { -13, 29 }, p.call(29, -7));
    }

    @Test
    public void callFunction() throws Exception {
        p.stopAt("", MAIN_LINE);
        stopEvent();
        // Sub-command 14 of 38 on thread -1 runs from MAIN_LINE to a stop of type 4 at PRINT_LINE,
        // the next line; unknown thread -7 gives -5 with 38.
        assertArrayEquals(new int[] { 0, 38 }, p.call(38, 14, 2, 0, -1));
        assertArrayEquals(STOP, p.reply());
        assertArrayEquals(new int[] { 4, 1, -1, PRINT_LINE }, Arrays.copyOf(stopEvent(), 4));
        assertArrayEquals(new int[] { -5, 38 }, p.call(38, 14, 2, 0, -7));
        // Sub-commands 16 and 17 each reply 0 and a count, with the free count positive and no
        // larger than the total; sub-command 15 is refused with -6.
        int total[] = p.call(38, 16, 0), free[] = p.call(38, 17, 0);
        assertTrue(total[0] == 0 && free[0] == 0 && free[1] > 0 && free[1] <= total[1]);
        assertArrayEquals(new int[] { -6 }, p.call(38, 15, 0));
    }

    @Test
    public void registers() throws Exception {
        p.stopAt("", TWICE_LINE);
        // Registers of thread -1 at TWICE_LINE: 0, module 1, the line, 0, then a fifth int above 2
        // that readFrame uses as a frame number.
        int r[] = p.call(5, -1);
        assertArrayEquals(new int[] { 0, 1, TWICE_LINE, 0 }, Arrays.copyOf(r, 4));
        assertTrue(r[4] > 2);
        assertArrayEquals(new int[] { -5 }, p.call(5, -7));
    }

    @Test
    public void readFrame() throws Exception {
        p.stopAt("", TWICE_LINE);
        int n = p.call(5, -1)[4];
        // With n taken from the registers reply, frame n - 1 is the caller stopped at MAIN_LINE,
        // while frame n + 1 lies past the stack, as does any frame of unknown thread -7.
        assertArrayEquals(new int[] { 0, 1, MAIN_LINE }, Arrays.copyOf(p.call(7, -1, n - 1), 3));
        assertArrayEquals(new int[] { -5 }, p.call(7, -1, n + 1));
        assertArrayEquals(new int[] { -5 }, p.call(7, -7, 1));
    }

    @Test
    public void threads() throws Exception {
        p.stopAt("nap", MAIN_LINE);
        // nap starts a second thread, so 13 lists two handles, -1 and -2, in either order; that is
        // why only their sum, -3, is checked.
        int t[] = p.call(13);
        assertEquals(0, t[0]);
        assertEquals(2, t[1]);
        assertEquals(-3, t[2] + t[3]);
    }

    @Test
    public void freezeThaw() throws Exception {
        p.stopAt("nap", MAIN_LINE);
        // 22 freezes the sleeping thread -2. Freezing it again gives -4, freezing -1 (the thread
        // at the breakpoint) gives -6, and unknown -7 gives -5. 32 thaws: a thread that is not
        // frozen gives -3, and -1 gives -6.
        assertArrayEquals(new int[] { 0 }, p.call(22, -2));
        assertArrayEquals(new int[] { -4 }, p.call(22, -2));
        assertArrayEquals(new int[] { -6 }, p.call(22, -1));
        assertArrayEquals(new int[] { -5 }, p.call(22, -7));
        assertArrayEquals(new int[] { 0 }, p.call(32, -2));
        assertArrayEquals(new int[] { -3 }, p.call(32, -2));
        assertArrayEquals(new int[] { -6 }, p.call(32, -1));
    }

    @Test
    public void halt() throws Exception {
        p.stopAt("", MAIN_LINE);
        stopEvent();
        // After 23 halts the program, the module list holds more than a hundred classes, against
        // the single module after launch. The next run still ends the thread, since MAIN_LINE was
        // already passed.
        assertArrayEquals(new int[] { 0 }, p.call(23));
        assertTrue(p.call(35)[1] > 100);
        assertArrayEquals(new int[] { 0, 26 }, p.call(26));
        assertArrayEquals(THREAD_END, p.reply());
    }

    @Test
    public void modules() throws Exception {
        p.launch("");
        // After launch one module is listed: count 1, handle 1.
        assertArrayEquals(new int[] { 0, 1, 1 }, p.call(35));
    }

    @Test
    public void moduleInfo() throws Exception {
        p.launch("");
        // 34 on handle 1 replies 0, 1 and then, from byte 8, sample's name ending in a 0 byte;
        // handle 2 is unknown.
        assertArrayEquals(new int[] { 0, 1 }, Arrays.copyOf(p.call(34, 1), 2));
        assertEquals("alratro.sample\0", p.text(8));
        assertArrayEquals(new int[] { -5 }, p.call(34, 2));
    }

    @Test
    public void passthrough() throws Exception {
        p.stopAt("", MAIN_LINE);
        // The filter answers OK. At MAIN_LINE sample has no arguments, so i is 0; at PRINT_LINE it
        // is 0 + 3 * 2 = 6.
        assertEquals("OK", p.say("set CAT_MODULE_LIST=alratro.sample"));
        assertEquals("0", p.say("print -1 i"));
        p.call(27, 1, PRINT_LINE);
        p.call(26);
        p.reply();
        assertEquals("6", p.say("print -1 i"));
    }

    @Test
    public void uncaughtException() throws Exception {
        p.launch("npe");
        p.call(26);
        assertArrayEquals(STOP, p.reply());
        int e[] = stopEvent();
        assertArrayEquals(new int[] { 11, 1, -1, 16 }, Arrays.copyOf(e, 4));
        assertEquals(69, e[5]);
    }

    @Test
    public void threadEndProgramEnd() throws Exception {
        p.launch("");
        p.call(26);
        assertArrayEquals(THREAD_END, p.reply());
        assertArrayEquals(PROGRAM_END, p.reply());
        // Once both end blocks have come, a run gives -6 and the thread and module lists give -14.
        assertArrayEquals(new int[] { -6 }, p.call(26));
        assertArrayEquals(new int[] { -14 }, p.call(13));
        assertArrayEquals(new int[] { -14 }, p.call(35));
    }

    @Test
    public void detachAndTerminate() throws Exception {
        p.stopAt("", MAIN_LINE);
        // 2 detaches, and main returns within the 20-second join; a fresh probe then answers
        // command 30 with 0 before after closes it.
        assertArrayEquals(new int[] { 0 }, p.call(2));
        p.main.join(20000);
        assertFalse(p.main.isAlive());
        probe q = new probe();
        q.before();
        try {
            assertArrayEquals(new int[] { 0 }, q.call(30));
        } finally {
            q.after();
        }
    }

    @Test
    public void unknownCommand() throws Exception {
        // An unknown command number gives -6.
        assertArrayEquals(new int[] { -6 }, p.call(99));
    }

    @Test
    public void console() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The debugged program's output reaches this VM's System.out with a Console msg: prefix,
        // so swapping System.out catches it; the finally restores it even if a reply fails.
        System.setOut(new PrintStream(b, true));
        try {
            p.launch("");
            p.call(26);
            p.reply();
            p.reply();
        } finally {
            System.setOut(out);
        }
        assertTrue(b.toString().contains("Console msg: sum 6\n"));
    }
}
