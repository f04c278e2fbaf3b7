// Stand-in for the radio station's web host, which can't be reached here. It serves the files of
// one folder (stubs/radio-host by default) on 127.0.0.1: the podcast feed (/podcast.xml), the
// Shoutcast status page of the live stream (/7.html), the stream itself (/stream) and the audio
// files the tracks and the feed's episodes name. A missing file answers 404. A query ?pause=ms
// makes a slow host: it sends the first half of the file, waits that long, then the rest. The
// track arrays (res/values/radio_tracks.xml) point at port 8950.
//
// By hand, from the project folder:  java stubs/src/main/java/stubs/RadioHost.java [port] [folder]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class RadioHost {

    public static final int DEFAULT_PORT = 8950;

    private final HttpServer server;
    private final File folder;

    private RadioHost(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /**
     * Serves the files of the folder on 127.0.0.1 at the port (0: any free port).
     */
    public static RadioHost start(int port, File folder) throws IOException {
        RadioHost host = new RadioHost(port, folder);
        host.server.start();
        return host;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        boolean found = name.length() > 0 && name.indexOf('/') < 0 && file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found\n".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", found ? contentType(name) : "text/plain");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : body.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            long pause = pauseMillis(exchange.getRequestURI().getQuery());
            int half = pause > 0 ? body.length / 2 : body.length;
            out.write(body, 0, half);
            if (pause > 0) {
                out.flush();
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(body, half, body.length - half);
        }
        exchange.close();
    }

    private static long pauseMillis(String query) {
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("pause=")) {
                    return Long.parseLong(parameter.substring(6));
                }
            }
        }
        return 0;
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        return "audio/wav";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/radio-host");
        RadioHost host = start(port, folder);
        System.out.println("Radio host on http://127.0.0.1:" + host.getPort() + "/ serving " + folder.getAbsolutePath());
    }
}
