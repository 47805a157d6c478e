/*
 * Keeps a numbered list of package names as sys.keep_app_N=package lines in /data/local.prop,
 * edited through shell sessions. The readers run cat and parse each output line in callbacks,
 * while the writers run sed or echo. The static count carries a read's line total into addKeptApp,
 * which numbers the new entry count+1, so a read must come first. Both readers share the static
 * shell: the cat callback closes it, and the caller polls closed until the output has been
 * handled.
 */
package com.welrevan.MemoryLocker;

import root.shell.exec.command.ShellCommand;
import root.shell.exec.command.ShellSession;
import root.shell.tools.Shell;

import java.io.IOException;
import java.util.ArrayList;

class KeepAppStore {
    /**
     * Each read overwrites this, and renumberAfter queues its sed commands onto it from inside the
     * output callback.
     */
    static ShellSession shell;
    /**
     * pid names the process whose oom_adj removeKeptApp sets to 0; count holds the number of lines
     * the last read saw.
     */
    static int pid=0, count=0;
    static ArrayList<String> keptApps=new ArrayList<>();
    static boolean selfKept=false, packageFound=false;

    // Wraps a value in single quotes for the shell
    private static String shellQuote(String s) {
        // Closes the quote, adds an escaped quote and reopens it, so it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    // Matches the value literally in a basic sed regex
    private static String sedBasicRegex(String s) {
        // Puts a backslash before each of \ / . * [ ] ^ $, so com.a becomes com\.a; / is escaped
        // because it delimits the sed command.
        return s.replaceAll("[\\\\/.*\\[\\]^$]", "\\\\$0");
    }

    // Matches the value literally in an extended sed regex
    private static String sedExtendedRegex(String s) {
        return s.replaceAll("[\\\\/.*\\[\\]^$()+?{}|]", "\\\\$0");
    }

    // Inserts the value literally as a sed replacement
    private static String sedReplacement(String s) {
        return s.replaceAll("[\\\\/&]", "\\\\$0");
    }

    static void loadKeptApps() {
        keptApps.clear();
        count=0;
        ShellCommand command=new ShellCommand(0, new String[]{"cat /data/local.prop"}) {
            @Override
            public void commandCompleted(int id, int exitCode) {
                super.commandCompleted(id, exitCode);
                try {
                    shell.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void commandOutput(int id, String line) {
                super.commandOutput(id, line);
                // Every line is counted, not only keep entries. A line ending in = yields its key
                // as the value, because split drops trailing empty strings, and an empty line
                // yields an empty value.
                String[] parts=line.split("\\=");
                String value=parts[parts.length-1];
                keptApps.add(value);
                count++;
            }
            @Override
            public void commandError(int id, String line) {
                super.commandError(id, line);
            }
        };
        try {
            shell=Shell.open(true);
            shell.add(command);
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            // wait until the command has closed the shell
            while(!shell.closed) Thread.sleep(100);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Drops the last lines of /data/local.prop
    static void deleteLastLines(int lines) {
        // The loop keeps a window of lines and prints the oldest with P;D. At the last line, $d
        // drops the window, so the final lines lines are removed.
        ShellCommand command=new ShellCommand(0, new String[]{"sed -i -e :a -e '$d;N;2,"+lines+"ba' -e 'P;D' /data/local.prop"});
        try {
            ShellSession session=Shell.open(true);
            session.add(command);
            session.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Renumbers the entries that follow the given package
    static void renumberAfter(final String packageName) {
        count=0;
        selfKept=false;
        packageFound=false;
        ShellCommand command=new ShellCommand(0, new String[]{"cat /data/local.prop"}) {
            @Override
            public void commandCompleted(int id, int exitCode) {
                super.commandCompleted(id, exitCode);
                try {
                    shell.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void commandOutput(int id, String line) {
                super.commandOutput(id, line);
                ShellCommand renumber;
                // packageFound is set further down, so the target line is left alone and only the
                // lines after it are renumbered.
                if(packageFound) {
                    // Splitting around app_<number> turns sys.keep_app_3=c into sys.keep_ and =c.
                    // count is this line's 0-based index, so for lines a, b, c with target b the
                    // new text is sys.keep_app_2=c.
                    String[] parts=line.split("app_\\d+");
                    renumber=new ShellCommand(0, new String[]{"sed -i -r " + shellQuote("s/^.*(" + sedExtendedRegex(parts[1]) + ")$/" + sedReplacement(parts[0] + "app_" + count + parts[1]) + "/g") + " /data/local.prop"});
                    try {
                        shell.add(renumber);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                String[] parts=line.split("\\=");
                String value=parts[parts.length-1];
                if(value.equals(packageName)) packageFound=true;
                if(value.equals("com.welrevan.MemoryLocker")) selfKept=true;
                count++;
            }
            @Override
            public void commandError(int id, String line) {
                super.commandError(id, line);
            }
        };
        try {
            shell=Shell.open(true);
            shell.add(command);
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            // wait until the command has closed the shell
            while(!shell.closed) Thread.sleep(100);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    static void addKeptApp(final String packageName) {
        // If the last read saw three lines, the new entry is sys.keep_app_4.
        ShellCommand command=new ShellCommand(0, new String[]{"echo " + shellQuote("sys.keep_app_"+(count+1)+"=" + packageName) + " >> /data/local.prop"});
        try {
            ShellSession session=Shell.open(true);
            session.add(command);
            session.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three commands run in order in one session: the delete, then writing 0 to the oom_adj of
     * process pid, then an awk pass that prints the file with repeated lines suppressed.
     */
    static void removeKeptApp(final String packageName) {
        // The = and the $ anchor the match at the whole value, so only lines whose package is this
        // one are deleted.
        ShellCommand command=new ShellCommand(0, new String[]{"sed -i " + shellQuote("/=" + sedBasicRegex(packageName) + "$/d") + " /data/local.prop", "echo '0' > /proc/" + pid + "/oom_adj", "awk '!a[$0]++' /data/local.prop"});
        try {
            ShellSession session=Shell.open(true);
            session.add(command);
            session.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
