/*
 * Stand-in for the root shell library's command under its obfuscated names (not served by any
 * registry): a root.shell command with the callbacks KeepAppStore overrides.
 */
package b.c.a.c;

import root.shell.exec.command.ShellCommand;

public class a_2 extends ShellCommand {

    public a_2(int id, String... command) {
        super(id, command);
    }

    /** An output line. */
    public void a(int id, String line) {
    }

    /** An error line. */
    public void b(int id, String line) {
    }

    /** Completion with the exit code. */
    public void a(int id, int exitCode) {
    }

    @Override
    public void commandOutput(int id, String line) {
        a(id, line);
    }

    @Override
    public void commandError(int id, String line) {
        b(id, line);
    }

    @Override
    public void commandCompleted(int id, int exitCode) {
        a(id, exitCode);
    }
}
