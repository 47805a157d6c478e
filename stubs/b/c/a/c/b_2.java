/*
 * Stand-in for the root shell library's session under its obfuscated names (not served by any
 * registry): a root.shell session with the members KeepAppStore calls.
 */
package b.c.a.c;

import java.io.IOException;

import root.shell.exec.command.ShellCommand;
import root.shell.exec.command.ShellSession;

public class b_2 extends ShellSession {

    /** Set once the session has closed. */
    public volatile boolean n = false;

    public ShellCommand a(ShellCommand command) {
        add(command);
        return command;
    }

    /** Closes the session once the commands already added have finished. */
    public void a() throws IOException {
        close();
    }

    @Override
    protected void onClosed() {
        super.onClosed();
        n = true;
    }
}
