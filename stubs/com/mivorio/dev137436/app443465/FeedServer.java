/*
 * Every request rereads whatever file is current, so setFeedFile or an edit to the file changes
 * the very next answer. The channel_id query is never looked at, so every channel gets the same
 * entries, unlike YouTube's feed.
 */
package com.mivorio.dev137436.app443465;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * STAND-IN for YouTube's channel feed server (https://www.youtube.com/feeds/videos.xml?channel_id=...),
 * which cannot be reached here. It serves one Atom feed file, on every path, from this machine's
 * loopback address; a missing file answers 404. Tests swap the file with setFeedFile.
 * Run: java FeedServer feed.xml [port]  (port 0 or none picks a free one; the feed URL is printed).
 */
public class FeedServer {

    private final HttpServer server;
    private volatile File feedFile;

    public FeedServer(File feedFile, int port) throws IOException {
        this.feedFile = feedFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = FeedServer.this.feedFile;
                byte[] body = file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
    }

    public void setFeedFile(File feedFile) {
        this.feedFile = feedFile;
    }

    public FeedServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The feed URL, e.g. http://localhost:8089/feeds/videos.xml */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/feeds/videos.xml";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: FeedServer feed.xml [port]");
            System.exit(2);
        }
        FeedServer feedServer = new FeedServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
        System.out.println(feedServer.getUrl());
    }
}
