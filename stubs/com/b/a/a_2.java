/*
 * Stand-in for the root shell library under its obfuscated names (not served by any registry):
 * a thin layer over the root.shell stand-in, with the members AlarmMemoryLockerReceiver calls.
 */
package com.b.a;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeoutException;

import root.shell.exec.command.ShellSession;

public class a_2 extends ShellSession {

    /** Whether a root shell is given: the shell must report uid 0. */
    public static boolean c() {
        try {
            b(true).close();
            return true;
        } catch (IOException | TimeoutException | com.b.a.b.a e) {
            return false;
        }
    }

    /** Opens a session; with root, one whose shell reports uid 0, else throws the root-denied exception. */
    public static a_2 b(boolean root) throws IOException, TimeoutException, com.b.a.b.a {
        a_2 session = new a_2();
        if (root) {
            final StringBuilder uid = new StringBuilder();
            try {
                session.a(new com.b.a.c.b(0, "id -u") {
                    @Override
                    public void commandOutput(int id, String line) {
                        uid.append(line);
                    }
                }).b();
            } catch (InterruptedException e) {
                throw new InterruptedIOException(e.getMessage());
            }
            if (!uid.toString().trim().equals("0")) {
                throw new com.b.a.b.a();
            }
        }
        return session;
    }

    public com.b.a.c.b a(com.b.a.c.b command) {
        add(command);
        return command;
    }
}
