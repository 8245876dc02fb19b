package alratro;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * One block received from the daemon.
 */
public final class inputBuffer extends DataInputStream {
    public inputBuffer( byte b[] ) {
        super( new ByteArrayInputStream( b ) );
    }
}
