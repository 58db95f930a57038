/*
 * Runs shell commands by starting a shell process from an injected factory, writing "cd <dir> &&
 * <command>" to its input, then copying the shell's output and error lines to the caller's
 * streams. Static helpers supply quoting, quote stripping, POSIX path conversion and an
 * operating-system-based choice of shell.
 */
package io.github.callazo.gitSql;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.Function;

public class Bash implements BashIO {

    public static final String WIN_BASH_PATH = "C:\\Program Files\\Git\\bin\\bash.exe";

    private final boolean isSilent;
    private final Runtime runtime;
    private final Function<Runtime,Process> terminals;

    public Bash(boolean isSilent, Runtime runtime, Function<Runtime,Process> terminals){
        this.isSilent = isSilent;
        this.runtime = runtime;
        this.terminals = terminals;
    }
    @Override
    public void runCommand(String command, PrintStream out, PrintStream err, Path cd) {
        Process t = terminals.apply(runtime);

        StringBuffer cmd = new StringBuffer();

        // Closing this writer at the end of the block ends the shell's input, so the shell exits
        // after the one command line.
        try(BufferedWriter bw = t.outputWriter()){

            cmd.append(cdCommand(cd));
            cmd.append(" && ");
            cmd.append(command);
            bw.write(cmd.toString());

            if (!isSilent) {
                System.out.println(Color.YELLOW+"bash: "+cmd+Color.RESET);
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        //bash won't exit while Input stream is open
        // Errors are read on their own thread, so a full error pipe can't stall the output read.
        Thread errors = new Thread(() -> t.errorReader().lines().forEach(err::println));
        errors.start();
        // Reads standard output on this thread until the shell exits; joining afterwards ensures
        // every error line is printed before returning.
        t.inputReader().lines().forEach(out::println);
        try {
            errors.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }


    private String cdCommand(Path jump) {
        return "cd "+escape(toAbsolutePosix(jump));
    }

    /**
     * Wraps the text in single quotes and replaces each inner quote with '\'' so the shell sees it
     * literally; for example a'b becomes 'a'\''b'.
     */
    public static String escape(String posix) {
        return "'"+posix.replace("'","'\\''")+"'";
    }

    /**
     * Strips one pair of surrounding single quotes, then one pair of double quotes.
     */
    public static String decode(String value) {
       return removeSurrounding(removeSurrounding(value,"'"),"\"");
    }
    private static String removeSurrounding(String value,String prefix){
        if (value.startsWith(prefix) && value.endsWith(prefix)){
            return value.substring(1,value.length()-1);
        }
        return value;
    }

    /**
     * Prefixes a slash, then turns backslashes into slashes and drops colons, so C:\repo becomes
     * /C/repo.
     */
    public static String toAbsolutePosix(Path p) {
        return toPosix("/"+p.toAbsolutePath().normalize());
    }

    private static String toPosix(String p) {
        return p.replace("\\","/").replace(":","");
    }

    public static String toPosix(Path p) {
        return toPosix(p.toString());
    }

    /**
     * Adds the platform line separator only between lines, never before the first.
     */
    public static void append(StringBuffer buf, String line){
        if (!buf.isEmpty())  buf.append(System.lineSeparator());
        buf.append(line);
    }

    public static Process runWinShell(Runtime runtime) {
        return runShell(runtime, WIN_BASH_PATH);
    }

    public static Process runShell(Runtime runtime, String shellPath) {
        try {
            return runtime.exec(new String[]{shellPath});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An os.name starting with windows, ignoring case, gets the Git bash path; anything else gets
     * /bin/sh.
     */
    public static Process runShellForOs(Runtime r) {
        boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
        if (isWindows){
            return runWinShell(r);
        }
        return runShell(r,"/bin/sh");
    }
}
