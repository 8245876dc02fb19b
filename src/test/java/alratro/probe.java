package alratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Paths;

import org.junit.rules.ExternalResource;

/* Test helper: plays the daemon's part for alratro_2.main, which debugs sample. */
final class probe extends ExternalResource {
    private Socket s;
    private DataInputStream in;
    private DataOutputStream out;
    Thread main;
    private byte last[];
    private final String option;
    /** The start status. */
    short status;

    probe() {
        this("-classpath");
    }

    /** A probe whose debugged VM takes option in place of -classpath. */
    probe(String option) {
        this.option = option;
    }

    /** Starts the probe and takes its start status. */
    protected void before() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String dir = Paths.get(sample.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        final String argv[] = { Integer.toString(server.getLocalPort()), option, dir, "jdaemon" };
        main = new Thread(() -> alratro_2.main(argv));
        main.start();
        server.setSoTimeout(20000);
        s = server.accept();
        server.close();
        s.setSoTimeout(20000);
        in = new DataInputStream(s.getInputStream());
        out = new DataOutputStream(s.getOutputStream());
        assertEquals(2, in.readInt());
        status = in.readShort();
    }

    /** Sends a block of ints and strings' bytes; returns the reply. */
    int[] call(Object... parts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (Object p : parts)
            if (p instanceof Integer)
                d.writeInt((Integer) p);
            else
                d.writeBytes((String) p);
        out.writeInt(b.size());
        b.writeTo(out);
        out.flush();
        return reply();
    }

    /** The next block, as ints. */
    int[] reply() throws Exception {
        ByteBuffer b = ByteBuffer.wrap(block());
        int r[] = new int[b.remaining() / 4];
        b.asIntBuffer().get(r);
        return r;
    }

    private byte[] block() throws Exception {
        last = new byte[in.readInt()];
        in.readFully(last);
        return last;
    }

    /** Passthrough: the reply's text after its status 0. */
    String say(String text) throws Exception {
        int r[] = call(40, text.length(), text);
        assertEquals(0, r[0]);
        return text(4);
    }

    /** The last block's bytes from offset on, as text. */
    String text(int offset) {
        return new String(last, offset, last.length - offset);
    }

    void launch(String options) throws Exception {
        assertArrayEquals(new int[] { 0 }, call(4, 14, options.length(), "alratro.sample", options));
    }

    /** Launches sample with options and runs it to a breakpoint at line; returns the stop. */
    int[] stopAt(String options, int line) throws Exception {
        launch(options);
        assertArrayEquals(new int[] { 0 }, call(27, 1, line));
        assertArrayEquals(new int[] { 0, 26 }, call(26));
        return reply();
    }

    /** Closes the link, which ends the probe and the debugged VM. */
    protected void after() {
        try {
            s.close();
            main.join(20000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
