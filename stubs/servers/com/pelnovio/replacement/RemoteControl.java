/*
 * Replacement for the app's remote-control socket.io server (analytics.<app_host>:8080), which
 * cannot be had here, on the served netty-socketio: it records the devices that register and sends
 * a command (shutdown, showNotification, setSettings, getIP2Location) when a run asks.
 */
package com.pelnovio.replacement;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteControl {
    public final SocketIOServer server;
    public final List<Map<?, ?>> registrations = new CopyOnWriteArrayList<>();
    public final List<Object> locations = new CopyOnWriteArrayList<>();

    public RemoteControl(int port) {
        Configuration config = new Configuration();
        config.setHostname("0.0.0.0");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("deviceRegister", Map.class, (client, data, ack) -> registrations.add(data));
        server.addEventListener("responseIP2Location", Object.class, (client, data, ack) -> locations.add(data));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    /** Sends a command to every connected app. */
    public void send(String event, Object... data) {
        server.getBroadcastOperations().sendEvent(event, data);
    }

    public int connectedApps() {
        return server.getAllClients().size();
    }
}
