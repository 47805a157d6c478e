/*
 * Stand-in for the root shell library's command (not served by any registry): written for this
 * project. The lines run in /bin/sh on this machine, standing in for the device's su shell.
 */
package root.shell.exec.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ShellCommand {

    static final int TIMEOUT_SECONDS = 20;

    final int id;
    final String[] command;
    private final CountDownLatch completed = new CountDownLatch(1);

    public ShellCommand(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public void commandOutput(int id, String line) {
    }

    public void commandError(int id, String line) {
    }

    public void commandCompleted(int id, int exitCode) {
    }

    /** Waits until the command has completed. */
    public void waitForFinish() throws InterruptedException, TimeoutException {
        if (!completed.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new TimeoutException("Command did not complete in " + TIMEOUT_SECONDS + " s");
        }
    }

    /**
     * Runs on the session's thread: each stdout line as it comes, then the stderr lines, then the
     * exit code (-1 when /bin/sh could not be run); then waitForFinish returns.
     */
    void run() {
        final List<String> errors = new ArrayList<>();
        int exitCode = -1;
        try {
            final Process process = new ProcessBuilder("/bin/sh", "-c", String.join("\n", command)).start();
            Thread errorReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLines(process.getErrorStream(), errors);
                }
            });
            errorReader.start();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                commandOutput(id, line);
            }
            exitCode = process.waitFor();
            errorReader.join();
        } catch (IOException | InterruptedException e) {
            errors.add(e.toString());
        }
        for (String line : errors) {
            commandError(id, line);
        }
        commandCompleted(id, exitCode);
        completed.countDown();
    }

    private static void readLines(InputStream stream, List<String> lines) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            lines.add(e.toString());
        }
    }
}
