/*
 * Stand-in for the root shell library's entry point (not served by any registry): written for
 * this project. Sessions run /bin/sh on this machine in place of the device's su shell.
 */
package root.shell.tools;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeoutException;

import root.shell.exceptions.RootDeniedException;
import root.shell.exec.command.ShellCommand;
import root.shell.exec.command.ShellSession;

public class Shell {

    /** Whether a root shell is given: the shell must report uid 0. */
    public static boolean isAccessGiven() {
        try {
            open(true).close();
            return true;
        } catch (IOException | TimeoutException | RootDeniedException e) {
            return false;
        }
    }

    /** Opens a session; with root, one whose shell reports uid 0, else throws RootDeniedException. */
    public static ShellSession open(boolean root) throws IOException, TimeoutException, RootDeniedException {
        ShellSession session = new ShellSession();
        if (root) {
            final StringBuilder uid = new StringBuilder();
            try {
                session.add(new ShellCommand(0, "id -u") {
                    @Override
                    public void commandOutput(int id, String line) {
                        uid.append(line);
                    }
                }).waitForFinish();
            } catch (InterruptedException e) {
                throw new InterruptedIOException(e.getMessage());
            }
            if (!uid.toString().trim().equals("0")) {
                throw new RootDeniedException();
            }
        }
        return session;
    }
}
