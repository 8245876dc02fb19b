/*
 * Prints a message to standard output with an alratro prefix and flushes at once.
 */
package alratro;

public final class debugIO {
	static void debug( String message ) {
		System.out.println( "alratro: " + message );
		System.out.flush();
	}
}
