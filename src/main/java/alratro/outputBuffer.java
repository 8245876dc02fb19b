/*
 * Collects one block in memory, so that its length can be sent ahead of its bytes; writeEvent
 * appends the six ints of an event, 24 bytes.
 */
package alratro;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One block to send to the daemon; commLink.sendBlock empties it.
 */
public final class outputBuffer extends DataOutputStream {
    public outputBuffer() {
        super( new ByteArrayOutputStream() );
    }

    public void writeEvent( event e ) throws IOException {
        writeInt( e.type );
        writeInt( e.module );
        writeInt( e.thread );
        writeInt( e.line );
        writeInt( e.pc );
        writeInt( e.extra );
    }

    void writeTo( OutputStream o ) throws IOException {
        ((ByteArrayOutputStream) out).writeTo( o );
    }

    void reset() {
        ((ByteArrayOutputStream) out).reset();
        // written backs size(); zeroing it makes the next block's length prefix count only that
        // block's own bytes.
        written = 0;
    }
}
