// Stand-in for the Velocity API: what the proxy knows of a backend server.
package com.velocitypowered.api.proxy.server;

public final class ServerInfo {

    private final String name;

    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
