/*
 * Stand-in for the remote server that the app talks to, and for the media player behind it; the
 * real ones are outside programs that can't be had here. It speaks the app's line protocol on a
 * TCP port: one command word a line in, one reply a line out where the word asks for one. Each
 * connection has its own thread. The browsing words work on this machine's real file system, in
 * one working folder that all connections share and keep. The player is not rebuilt: each thing it
 * is told (a player word, or a file to open) is printed on a line of its own.
 *
 * Start: java stubs/RemoteServer.java [port] [folder]   (defaults: 8000 and the current folder;
 * port 0 takes a free one). The first line printed gives the port it listens on.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class RemoteServer {

    static final List<String> PLAYER_WORDS = Arrays.asList("play_or_pause", "stop", "rewind1",
            "rewind2", "rewind3", "forward1", "forward2", "forward3", "increase_volume",
            "decrease_volume", "mute", "fullscreen");

    /** The working folder, shared by every connection and kept between them. */
    static volatile File folder;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        folder = new File(args.length > 1 ? args[1] : ".").getCanonicalFile();
        ServerSocket server = new ServerSocket(port);
        say("listening on port " + server.getLocalPort() + " in " + folder);
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static String[] names(File dir) {
        String[] names = dir.list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    static void serve(Socket client) {
        say("connection from " + client.getRemoteSocketAddress());
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("ping")) {
                    out.println("pong");
                } else if (line.equals("dirpath")) {
                    out.println(folder.getPath());
                } else if (line.equals("getfiles")) {
                    out.println(names(folder).length);
                } else if (line.equals("sendfiles")) {
                    for (String name : names(folder)) {
                        out.println(name);
                    }
                } else if (line.equals("uplvl")) {
                    File parent = folder.getParentFile();
                    if (parent != null) {
                        folder = parent;
                    }
                } else if (line.startsWith("appendpath")) {
                    File entry = new File(folder, line.substring("appendpath".length()));
                    if (entry.isDirectory()) {
                        folder = entry.getCanonicalFile();
                    } else if (entry.isFile()) {
                        say("player: open " + entry.getPath());
                    }
                } else if (line.equals("close")) {
                    say("connection closed");
                    return;
                } else if (PLAYER_WORDS.contains(line)) {
                    say("player: " + line);
                } else {
                    say("unknown word: " + line);
                }
            }
            say("connection lost");
        } catch (IOException ex) {
            say("connection lost: " + ex.getMessage());
        }
    }
}
