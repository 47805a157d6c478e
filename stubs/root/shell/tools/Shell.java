/*
 * Stand-in for the root shell library's entry point (not served by any registry): written for
 * this project. Sessions run /bin/sh on this machine in place of the device's su shell.
 */
package root.shell.tools;

import root.shell.exec.command.ShellSession;

public class Shell {

    public static ShellSession open(boolean root) {
        return new ShellSession();
    }
}
