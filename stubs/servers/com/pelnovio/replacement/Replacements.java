/*
 * Starts the replacements of the outside servers on this machine: the backend (HTTPS 443 for
 * apps.<app_host>, HTTP 80 for www.<app_host>), the search suggestions (HTTP 80 for
 * clients1.google.com) and the remote-control socket (8080). The app reaches them by name once a
 * hosts file (-Djdk.net.hosts.file) points the names here and a trust store holds this key.
 * Arguments (all optional): key store, its password, a word list file. Commands on standard input: "gate on", "gate off", "shutdown", "notify <json>",
 * "settings <json>", "ip2location".
 */
package com.pelnovio.replacement;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Replacements {
    public final Backend backend = new Backend();
    public final Suggestions suggestions;
    public final RemoteControl remote;
    private final HttpServer http;
    private final HttpsServer https;

    public Replacements(String keyStore, String password, List<String> words, int httpPort, int httpsPort, int socketPort) throws Exception {
        suggestions = new Suggestions(words);
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            if (host.startsWith("clients1.")) suggestions.handle(exchange);
            else backend.handleWww(exchange);
        });
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", backend::handleApps);
        remote = new RemoteControl(socketPort);
    }

    public void start() {
        http.start();
        https.start();
        remote.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        remote.stop();
    }

    public static void main(String[] args) throws Exception {
        String keyStore = args.length > 0 ? args[0] : "target/replacements/server.p12";
        String password = args.length > 1 ? args[1] : "changeit";
        List<String> words = args.length > 2 ? Files.readAllLines(Paths.get(args[2])) : Arrays.asList("pelnovio", "video", "video player", "videos", "music", "movies", "news", "weather");
        Replacements replacements = new Replacements(keyStore, password, words, 80, 443, 8080);
        replacements.start();
        System.out.println("Replacements running: HTTP 80, HTTPS 443, socket 8080");
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = commands.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("gate on") || line.equals("gate off")) replacements.backend.updateStatus = line.endsWith("on");
            else if (line.equals("shutdown")) replacements.remote.send("shutdown");
            else if (line.equals("ip2location")) replacements.remote.send("getIP2Location");
            else if (line.startsWith("notify ")) replacements.remote.send("showNotification", json(line.substring(7)));
            else if (line.startsWith("settings ")) replacements.remote.send("setSettings", json(line.substring(9)));
            System.out.println("devices: " + replacements.backend.devices.keySet() + ", registrations: " + replacements.remote.registrations.size()
                    + ", feedback: " + replacements.backend.feedback.size() + ", connected apps: " + replacements.remote.connectedApps());
        }
    }

    static Map<?, ?> json(String text) throws Exception {
        return new com.fasterxml.jackson.databind.ObjectMapper().readValue(text, Map.class);
    }
}
