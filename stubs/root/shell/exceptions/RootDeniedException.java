/*
 * Stand-in for the root shell library's root-denied exception (not served by any registry).
 */
package root.shell.exceptions;

public class RootDeniedException extends Exception {

    public RootDeniedException() {
        super("Root access denied");
    }
}
