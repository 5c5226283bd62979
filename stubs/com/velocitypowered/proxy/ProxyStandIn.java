// Stand-in for the Velocity proxy: creates a plug-in through Guice, hands each typed "<player> <server>" line
// to it as a ServerConnectedEvent, and at the end of input hands it the shutdown event and exits.
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProxyStandIn {

    public static Object load(Class<?> pluginClass, Path pluginsFolder) {
        Plugin description = pluginClass.getAnnotation(Plugin.class);
        return Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(new ProxyServer() { });
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(description.name()));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsFolder.resolve(description.id()));
        }).getInstance(pluginClass);
    }

    /**
     * Handlers run synchronously here, one after another on the calling thread, whereas Velocity's
     * event manager fires events asynchronously and hands back a future.
     */
    public static void fire(Object plugin, Object event) throws ReflectiveOperationException {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(plugin, event);
            }
        }
    }

    public static void type(Object plugin, String line) throws ReflectiveOperationException {
        String[] words = line.trim().split("\\s+");
        if (words.length != 2) {
            System.out.println("Type: <player> <server>");
            return;
        }
        fire(plugin, new ServerConnectedEvent(() -> words[0], () -> new ServerInfo(words[1])));
    }

    public static void main(String[] args) throws Exception {
        Object plugin = load(Class.forName(args[0]), Path.of("plugins"));
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            type(plugin, in.nextLine());
        }
        fire(plugin, new ProxyShutdownEvent());
        System.exit(0);
    }
}
