package io.github.zebin.javabash.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Stand-in for the outside library io.github.zebin.javabash: starts one bash process and runs each
 * command in it, so the current folder and variables carry over from call to call.
 */
public class BashSession implements TextTerminal, AutoCloseable {

    private final Process process;
    private final Writer stdin;
    private final Pump out;
    private final Pump err;

    public BashSession() {
        try {
            process = new ProcessBuilder("bash").start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        out = new Pump(process.getInputStream());
        err = new Pump(process.getErrorStream());
    }

    @Override
    public synchronized int exec(String command, Consumer<String> stdOut, Consumer<String> stdErr) {
        // The command reads no input of its own; a marker on both streams ends its output.
        String marker = "\u0001" + UUID.randomUUID() + ":";
        try {
            stdin.write("{ " + command + "\n} </dev/null\n"
                    + "printf '%s%d\\n' '" + marker + "' $?\n"
                    + "printf '%s\\n' '" + marker + "' >&2\n");
            stdin.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String[] output = out.takeUntil(marker);
        String[] errors = err.takeUntil(marker);
        if (!output[0].isEmpty()) {
            stdOut.accept(output[0]);
        }
        if (!errors[0].isEmpty()) {
            stdErr.accept(errors[0]);
        }
        return Integer.parseInt(output[1]);
    }

    @Override
    public String eval(String command) {
        StringBuilder output = new StringBuilder();
        StringBuilder errors = new StringBuilder();
        int status = exec(command, output::append, errors::append);
        if (status != 0) {
            throw new RuntimeException("Command '" + command + "' exited with " + status + ": " + errors);
        }
        String text = output.toString();
        return text.endsWith(System.lineSeparator()) ? text.substring(0, text.length() - System.lineSeparator().length()) : text;
    }

    @Override
    public void close() {
        process.destroy();
    }

    /**
     * Reads one stream of the process as it comes, so neither stream can fill up and block bash.
     */
    private static class Pump extends Thread {
        private final Reader reader;
        private final StringBuilder buffer = new StringBuilder();
        private boolean ended;

        Pump(InputStream stream) {
            reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            char[] chars = new char[8192];
            try {
                for (int n; (n = reader.read(chars)) >= 0; ) {
                    synchronized (this) {
                        buffer.append(chars, 0, n);
                        notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the session has ended
            }
            synchronized (this) {
                ended = true;
                notifyAll();
            }
        }

        /**
         * The text before the marker, and what follows the marker up to the line's end.
         */
        synchronized String[] takeUntil(String marker) {
            int at;
            while ((at = buffer.indexOf(marker)) < 0 || buffer.indexOf("\n", at) < 0) {
                if (ended) {
                    throw new IllegalStateException("The bash session has ended");
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
            int end = buffer.indexOf("\n", at);
            String[] taken = {buffer.substring(0, at), buffer.substring(at + marker.length(), end)};
            buffer.delete(0, end + 1);
            return taken;
        }
    }
}
