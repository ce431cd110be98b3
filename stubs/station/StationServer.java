/*
 * STAND-IN, not part of the app: a tiny Shoutcast-like station server, because the real radio
 * stations cannot be reached here. Plain Java (ServerSocket), no Android.
 *   GET / or /stream   -> HTTP/1.0 200, audio/mpeg, the MP3 file's bytes looped at its bitrate
 *                         until the listener disconnects (counted as a listener meanwhile)
 *   GET /files/<name>  -> the whole file (name = the file's own name), Content-Length, audio/mpeg
 *   GET /7.html        -> <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 * Run: java -cp target/classes station.StationServer [port=8000] [mp3 file] [song title] [max listeners]
 */
package station;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class StationServer {
    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final byte[] audio;
    private final String fileName;
    private final String songTitle;
    private final int maxListeners;
    private final int bitrate;
    private final Set<Socket> clients = new HashSet<>();
    private final Map<String, Integer> listenersByAddress = new HashMap<>();
    private int listeners;
    private int peakListeners;
    private ServerSocket serverSocket;

    public StationServer(File mp3, String songTitle, int maxListeners) throws IOException {
        this.audio = Files.readAllBytes(mp3.toPath());
        if (audio.length == 0) {
            throw new IOException("empty file " + mp3);
        }
        this.fileName = mp3.getName();
        this.songTitle = songTitle;
        this.maxListeners = maxListeners;
        this.bitrate = readBitrate(audio, 128);
    }

    /** Starts listening on 127.0.0.1:port (0 picks a free port); returns the port. */
    public synchronized int start(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServerSocket server = serverSocket;
        startThread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    synchronized (this) {
                        clients.add(client);
                    }
                    startThread(() -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return serverSocket.getLocalPort();
    }

    /** Closes the port and every connection. */
    public synchronized void stop() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
        for (Socket client : clients) {
            client.close();
        }
        clients.clear();
    }

    public int getBitrate() {
        return bitrate;
    }

    /** The /7.html body line: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    public synchronized String statsLine() {
        String title = songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // STATUS is 1 whenever the port is open, since there is no source to lose; on Shoutcast it
        // reports whether a source is feeding the station.
        return listeners + "," + (serverSocket.isClosed() ? 0 : 1) + "," + peakListeners + "," + maxListeners + ","
                + listenersByAddress.size() + "," + bitrate + "," + title;
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "StationServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                // Skips the request headers.
            }
            String path = request.length > 1 ? request[1].split("\\?")[0] : "";
            OutputStream out = client.getOutputStream();
            if ("/7.html".equals(path)) {
                String page = "<html><body>" + statsLine() + "</body></html>";
                respond(out, "200 OK", "text/html", page.getBytes(StandardCharsets.UTF_8));
            } else if (("/files/" + fileName).equals(path)) {
                respond(out, "200 OK", "audio/mpeg", audio);
            } else if ("/".equals(path) || "/stream".equals(path)) {
                stream(client, out);
            } else {
                respond(out, "404 Not Found", "text/plain", new byte[0]);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                clients.remove(client);
            }
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private void stream(Socket client, OutputStream out) throws IOException, InterruptedException {
        // The status line is HTTP/1.0, where a Shoutcast 1 server answers ICY 200 OK. An
        // Icy-MetaData request header is read past and ignored: no icy-metaint header is sent and
        // no titles are woven into the audio, unlike Shoutcast, which does both when a client
        // asks.
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + songTitle + "\r\nicy-br: " + bitrate
                + "\r\nicy-pub: 0\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        String address = client.getInetAddress().getHostAddress();
        // Nothing here checks maxListeners, so listeners beyond MAX are still served, where
        // Shoutcast turns them away once full; MAX only appears in statsLine.
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenersByAddress.merge(address, 1, Integer::sum);
        }
        try {
            // Paced at the file's bitrate (kbps * 125 bytes a second), as a live station sends.
            int chunk = Math.max(1, bitrate * 125 / 4);
            long started = System.nanoTime();
            long sent = 0;
            for (int offset = 0; !client.isClosed(); offset = (offset + chunk) % audio.length) {
                int length = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, length);
                out.flush();
                sent += length;
                long dueMs = sent * 1000L / (bitrate * 125L) - (System.nanoTime() - started) / 1000000L;
                if (dueMs > 0) {
                    Thread.sleep(dueMs);
                }
            }
        } finally {
            synchronized (this) {
                listeners--;
                listenersByAddress.merge(address, -1, Integer::sum);
                listenersByAddress.remove(address, 0);
            }
        }
    }

    /** Bitrate of the first MPEG Layer III frame (after an ID3v2 tag), else the fallback. */
    static int readBitrate(byte[] data, int fallback) {
        int i = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            i = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        for (; i + 2 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe6) == 0xe2) {
                int index = (data[i + 2] & 0xf0) >> 4;
                int kbps = ((data[i + 1] & 0x18) == 0x18 ? MPEG1_L3_KBPS : MPEG2_L3_KBPS)[index == 15 ? 0 : index];
                if (kbps > 0) {
                    return kbps;
                }
            }
        }
        return fallback;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File file = new File(args.length > 1 ? args[1] : "src/main/assets/Radio87191/jingle.mp3");
        String title = args.length > 2 ? args[2] : file.getName().replaceFirst("\\.[^.]*$", "");
        int max = args.length > 3 ? Integer.parseInt(args[3]) : 32;
        StationServer server = new StationServer(file, title, max);
        System.out.println("Stand-in station on http://localhost:" + server.start(port)
                + "/stream, /7.html, /files/" + file.getName() + " (" + server.getBitrate() + " kbps)");
        Thread.currentThread().join();
    }
}
