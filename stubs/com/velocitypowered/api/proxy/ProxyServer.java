// Stand-in for the Velocity API: the proxy as the plug-in is handed it (the plug-in calls none of its members).
package com.velocitypowered.api.proxy;

public interface ProxyServer {
}
