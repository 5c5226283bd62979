// Stand-in for the Velocity API: the proxy is shutting down.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
