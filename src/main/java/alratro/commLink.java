package alratro;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The link to the daemon: a TCP connection to the port it listens on here. Every block is an
 * int of its length, then its bytes.
 */
public final class commLink {
    private DataInputStream in;
    private DataOutputStream out;

    public commLink( String link ) throws IOException {
        Socket s = new Socket( InetAddress.getLoopbackAddress(), Integer.parseInt( link ) );
        in = new DataInputStream( s.getInputStream() );
        out = new DataOutputStream( s.getOutputStream() );
    }

    /**
     * Synchronized, since the debugger's callbacks send from another thread; the buffer is
     * emptied for reuse.
     */
    public synchronized void sendBlock( outputBuffer ob ) throws IOException {
        out.writeInt( ob.size() );
        ob.writeTo( out );
        out.flush();
        ob.reset();
    }

    /**
     * EOFException when the daemon closes the link.
     */
    public inputBuffer receiveBlock() throws IOException {
        byte b[] = new byte[in.readInt()];
        in.readFully( b );
        return new inputBuffer( b );
    }
}
