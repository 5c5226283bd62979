// Stand-in for the Velocity API: a player connected to the proxy.
package com.velocitypowered.api.proxy;

public interface Player {
    String getUsername();
}
