package org.me.smremote;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in server, stubs/RemoteServer.java, as a child process on a free port, serving
 * the given folder, and reads the lines it prints.
 */
final class StandInServer implements AutoCloseable {

    final int port;
    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    StandInServer(File folder) throws IOException {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/RemoteServer.java", "0", folder.getPath()).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // "listening on port N in <folder>"
        port = Integer.parseInt(out.readLine().split(" ")[3]);
        Thread reader = new Thread() {
            @Override
            public void run() {
                try {
                    for (String line = out.readLine(); line != null; line = out.readLine()) {
                        lines.add(line);
                    }
                } catch (IOException ex) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits until the server prints a line that starts with the given text, passing over others. */
    void expect(String start) throws InterruptedException {
        for (String line = lines.poll(10, TimeUnit.SECONDS); line != null; line = lines.poll(10, TimeUnit.SECONDS)) {
            if (line.startsWith(start)) {
                return;
            }
        }
        fail("the server never printed " + start);
    }

    @Override
    public void close() {
        process.destroy();
        process.onExit().join();
    }
}
