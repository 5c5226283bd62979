// Stand-in for the Velocity API: a backend server that the proxy knows.
package com.velocitypowered.api.proxy.server;

public interface RegisteredServer {
    ServerInfo getServerInfo();
}
