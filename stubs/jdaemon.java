/*
 * A plain stand-in for the debugging daemon: starts the probe the way the daemon does and feeds
 * it commands typed on standard input, one block a line.
 *   java -cp target/classes jdaemon JAVA-OPTIONS...
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class jdaemon {
    public static void main(String argv[]) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Vector cmd = new Vector();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("alratro.alratro_2");
        cmd.add(Integer.toString(server.getLocalPort()));
        for (int i = 0; i < argv.length; i++)
            cmd.add(argv[i]);
        cmd.add("jdaemon");
        Process probe = new ProcessBuilder(cmd).inheritIO().start();
        Socket s = server.accept();
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        print(in);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        // a token: text in double quotes, or a run of anything but white space
        Pattern token = Pattern.compile("\"([^\"]*)\"|(\\S+)");
        for (String line; (line = stdin.readLine()) != null; ) {
            if (line.trim().equals("wait")) {
                print(in);
                continue;
            }
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(block);
            Matcher m = token.matcher(line);
            while (m.find()) {
                if (m.group(2) != null && m.group(2).matches("-?\\d+"))
                    b.writeInt(Integer.parseInt(m.group(2)));
                else
                    b.writeBytes(m.group(1) != null ? m.group(1) : m.group(2));
            }
            if (block.size() == 0)
                continue;
            out.writeInt(block.size());
            block.writeTo(out);
            out.flush();
            print(in);
        }
        s.close();
        probe.waitFor();
    }

    /** Prints the next block: its ints, then the rest as text once it is printable. */
    private static void print(DataInputStream in) throws Exception {
        byte b[] = new byte[in.readInt()];
        in.readFully(b);
        ByteBuffer bb = ByteBuffer.wrap(b);
        String line = "<-";
        if (b.length == 2)
            line += " " + bb.getShort();
        while (bb.remaining() >= 4 && !printable(b, bb.position()))
            line += " " + bb.getInt();
        if (bb.hasRemaining())
            line += " " + new String(b, bb.position(), bb.remaining()).replace("\0", "");
        System.out.println(line);
    }

    /** Whether the bytes from i on are text, with perhaps a 0 byte at their end. */
    private static boolean printable(byte b[], int i) {
        int end = b[b.length - 1] == 0 ? b.length - 1 : b.length;
        for (; i < end; i++)
            if (b[i] < 32 || b[i] > 126)
                return false;
        return true;
    }
}
