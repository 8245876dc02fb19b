/*
 * The program the tests debug: with no arguments main prints sum 0 + 3 * 2 = 6. With nap it first
 * starts a second thread that sleeps for a minute, and with npe or ise it throws after printing.
 * The tests name its lines by number, so moving any line breaks them.
 */
package alratro;

/* Test data: the small program that the tests debug; they name its lines. */
public class sample {
    static int count = 7;
    int field = 3;

    public static void main(String[] args) {
        String how = args.length > 0 ? args[0] : "";
        if (how.equals("nap"))
            new Thread(sample::nap).start();
        int i = args.length;
        i = i + new sample().twice();
        System.out.println("sum " + i);
        if (how.equals("npe"))
            throw new NullPointerException();
        if (how.equals("ise"))
            throw new IllegalStateException();
    }

    int twice() {
        return field * 2;
    }

    static void nap() {
        try {
            Thread.sleep(60000);
        } catch (InterruptedException e) {
        }
    }
}
