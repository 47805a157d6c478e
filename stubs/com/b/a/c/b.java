/*
 * Stand-in for the root shell library's command under its obfuscated names (not served by any
 * registry): a root.shell command that can be waited for.
 */
package com.b.a.c;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import root.shell.exec.command.ShellCommand;

public class b extends ShellCommand {

    static final int TIMEOUT_SECONDS = 20;

    private final CountDownLatch completed = new CountDownLatch(1);

    public b(int id, String... command) {
        super(id, command);
    }

    @Override
    public void commandCompleted(int id, int exitCode) {
        completed.countDown();
    }

    /** Waits until the command has completed. */
    public void b() throws InterruptedException, TimeoutException {
        if (!completed.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new TimeoutException("Command did not complete in " + TIMEOUT_SECONDS + " s");
        }
    }
}
