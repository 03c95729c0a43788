/*
 * Stand-in for the Shoutcast (v1) radio server at stream.example:8400, which cannot be reached from
 * here; it is not part of the app. On 127.0.0.1:8400 it serves the stream at "/" (an "ICY 200 OK"
 * answer with icy- headers, then the bytes of the given audio file, looped) and the status page
 * "/7.html": CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE of its live stream.
 *
 *   java stubs/shoutcast/ShoutcastServer.java <audio file> "<title>" [bitrate]
 *
 * The tests start it in-process. A hosts entry maps stream.example to 127.0.0.1.
 */
package shoutcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class ShoutcastServer implements Runnable {

    public static final int PORT = 8400;
    public static final int MAX_LISTENERS = 32;

    private final byte[] audio;
    private final String title;
    private final int bitrate;
    private final ServerSocket socket = new ServerSocket();
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peak;

    public ShoutcastServer(byte[] audio, String title, int bitrate) throws IOException {
        this.audio = audio;
        this.title = title;
        this.bitrate = bitrate;
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", PORT));
        new Thread(this, "ShoutcastServer").start();
    }

    public static void main(String[] args) throws IOException {
        new ShoutcastServer(Files.readAllBytes(Paths.get(args[0])), args[1],
                args.length > 2 ? Integer.parseInt(args[2]) : 128);
        System.out.println("Shoutcast stand-in on 127.0.0.1:" + PORT);
    }

    public void close() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), ISO_8859_1));
            String path = in.readLine().split(" ")[1];
            String header;
            while ((header = in.readLine()) != null && !header.isEmpty()) {
                // request headers are not used
            }
            OutputStream out = c.getOutputStream();
            if (path.equals("/7.html")) {
                byte[] page = ("<html><body>" + status() + "</body></html>").getBytes(ISO_8859_1);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length
                        + "\r\n\r\n").getBytes(ISO_8859_1));
                out.write(page);
            } else if (path.equals("/")) {
                stream(c.getInetAddress(), out);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(ISO_8859_1));
            }
        } catch (IOException e) {
            // the listener went away
        }
    }

    private synchronized String status() {
        return listeners.size() + ",1," + peak + "," + MAX_LISTENERS + "," + new HashSet<>(listeners).size()
                + "," + bitrate + "," + title;
    }

    private void stream(InetAddress listener, OutputStream out) throws IOException {
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                out.write("ICY 400 Server Full\r\n\r\n".getBytes(ISO_8859_1));
                return;
            }
            listeners.add(listener);
            peak = Math.max(peak, listeners.size());
        }
        try {
            out.write(("ICY 200 OK\r\nicy-pub:0\r\nicy-br:" + bitrate
                    + "\r\ncontent-type:audio/mpeg\r\n\r\n").getBytes(ISO_8859_1));
            while (true)
                out.write(audio);
        } finally {
            synchronized (this) {
                listeners.remove(listener);
            }
        }
    }
}
