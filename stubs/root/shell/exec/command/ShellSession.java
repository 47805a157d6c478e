/*
 * Stand-in for the root shell library's session (not served by any registry): written for this
 * project. Commands run one after another, in the order added, on the session's own thread.
 */
package root.shell.exec.command;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShellSession {

    public volatile boolean closed = false;

    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "shell-session");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public ShellSession() {
        // an idle session holds no thread, so one that is never closed does not leak
        executor.allowCoreThreadTimeOut(true);
    }

    public ShellCommand add(final ShellCommand command) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                command.run();
            }
        });
        return command;
    }

    /**
     * Lets the commands already added finish, also those added from their callbacks before this
     * call, then sets closed. May be called from a command's callback.
     */
    public void close() throws IOException {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                onClosed();
            }
        });
        executor.shutdown();
    }

    protected void onClosed() {
        closed = true;
    }
}
