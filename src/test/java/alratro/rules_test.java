/*
 * Checks the finer rules behind jobs_test's commands. Each test gets its own probe and debugged VM
 * and reuses jobs_test's line constants and reply layouts.
 */
package alratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/* The rules that the jobs rest on, through alratro_2.main against sample in a debugged VM. */
public class rules_test {
    @Rule
    public final probe p = new probe();

    @Test
    public void moduleFilterListsNamesFoundInIt() throws Exception {
        p.launch("");
        assertEquals("OK", p.say("set CAT_MODULE_LIST=java.lang.String"));
        // With only java.lang.String in the filter, the list after launch is empty, because sample
        // is not named.
        assertArrayEquals(new int[] { 0, 0 }, p.call(35));
        p.call(27, 1, jobs_test.MAIN_LINE);
        p.call(26);
        p.reply();
        p.call(23);
        p.say("set CAT_MODULE_LIST=alratro.sample java.lang.String");
        int m[] = p.call(35);
        Arrays.sort(m, 2, 4);
        // After the halt both names are listed; sorting the two handles puts the larger in m[3],
        // and 34 on it must name java.lang.String.
        assertArrayEquals(new int[] { 0, 2, 1 }, Arrays.copyOf(m, 3));
        p.call(34, m[3]);
        assertEquals("java.lang.String\0", p.text(8));
    }

    @Test
    public void frozenThreadsListNegatedAndDoNotStep() throws Exception {
        p.stopAt("nap", jobs_test.MAIN_LINE);
        p.call(22, -2);
        int t[] = p.call(13);
        Arrays.sort(t, 2, 4);
        // With -2 frozen, 13 lists it as 2, its handle negated, beside -1; stepping the frozen
        // thread gives -4 with 29.
        assertArrayEquals(new int[] { 0, 2, -1, 2 }, t);
        assertArrayEquals(new int[] { -4, 29 }, p.call(29, -2));
    }

    @Test
    public void eventsComeInOrderAndTheFirstThreadIsNotAnnounced() throws Exception {
        p.stopAt("nap", jobs_test.MAIN_LINE);
        int e[] = p.call(25);
        // after the module announced with the stop: the breakpoint, then the second thread's
        // creation; the first thread's comes nowhere
        assertArrayEquals(new int[] { 5, 1, -1 }, Arrays.copyOfRange(e, 2, 5));
        assertArrayEquals(new int[] { 2, 0, -2 }, Arrays.copyOfRange(e, 8, 11));
    }

    @Test
    public void unknownExceptionsTakeTheUserDefinedCode() throws Exception {
        p.launch("ise");
        p.call(26);
        p.reply();
        int e[] = p.call(25);
        assertEquals(11, e[2]);
        // The IllegalStateException stops with type 11, as a NullPointerException does, but its
        // extra is 52 + 32 = 84.
        assertEquals(52 + 32, e[7]);
    }

    @Test
    public void afterTheEndOnlyErrorReplies() throws Exception {
        p.launch("");
        p.call(26);
        p.reply();
        p.reply();
        // After both end blocks, a step gives -5 with 29, a launch -6 and a breakpoint -5.
        assertArrayEquals(new int[] { -5, 29 }, p.call(29, -1));
        assertArrayEquals(new int[] { -6 }, p.call(4, 14, 0, "alratro.sample"));
        assertArrayEquals(new int[] { -5 }, p.call(27, 1, jobs_test.MAIN_LINE));
    }

    @Test
    public void frameZeroIsBeyondTheStack() throws Exception {
        p.stopAt("", jobs_test.MAIN_LINE);
        // Frames are numbered from 1: frame 0 is refused and frame 1 answers 0.
        assertArrayEquals(new int[] { -5 }, p.call(7, -1, 0));
        assertEquals(0, p.call(7, -1, 1)[0]);
    }

    @Test
    public void evaluatorNamesAndErrors() throws Exception {
        p.stopAt("", jobs_test.TWICE_LINE);
        // field resolves through this, and count as sample's static 7. Each failure names the part
        // not found, the non-object before a dot, or the thread handle, and a request other than
        // print is echoed back.
        assertEquals("3", p.say("print -1 field"));
        assertEquals("3", p.say("print -1 this.field"));
        assertEquals("7", p.say("print -1 count"));
        assertTrue(p.say("print -1 nosuch").contains("nosuch"));
        assertTrue(p.say("print -1 this.nosuch").contains("nosuch"));
        assertTrue(p.say("print -1 count.x").contains("count"));
        assertTrue(p.say("print -9 field").contains("-9"));
        assertTrue(p.say("list").contains("list"));
    }
}
