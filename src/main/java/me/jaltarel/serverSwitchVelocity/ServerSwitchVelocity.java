/*
 * Records each player's most recent backend server in a MySQL table and keeps that table
 * short-lived. At startup the configuration is loaded, one JDBC connection is opened, the table is
 * created, and a purge timer is started. Each server-connect event then writes a row through that
 * shared connection, and proxy shutdown cancels the timer and closes the connection. The
 * connection field stays null when connecting fails, and both the writer and the purge task skip
 * their work in that case.
 */
package me.jaltarel.serverSwitchVelocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Timer;
import java.util.TimerTask;

import ninja.leaping.configurate.ConfigurationNode;
import ninja.leaping.configurate.hocon.HoconConfigurationLoader;

import org.slf4j.Logger;

@Plugin(
        id = "serverswitchvelocity",
        name = "ServerSwitchVelocity",
        version = "1.0.1",
        description = "ServerSwitch for Velocity",
        url = "plugins.example",
        authors = {"ExampleAuthor"}
)
public final class ServerSwitchVelocity {

    private final ProxyServer server;
    private final Logger logger;

    private final Path dataDirectory;
    // One connection shared by the event handlers and the timer thread; it is null until
    // connectToDatabase succeeds.
    private Connection connection;
    private Timer timer;
    // Stays null if loadConfig hits an IOException, which connectToDatabase does not check for.
    private ConfigurationNode config;

    @Inject
    public ServerSwitchVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getUsername();

        RegisteredServer targetServer = event.getServer();
        String serverName = targetServer.getServerInfo().getName();

        // The value comes from the proxy's clock in milliseconds, while the purge query compares
        // stored values against the database's NOW().
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        sendServerSwitchToDatabase(playerName, serverName, timestamp);
    }

    // Guice calls @Inject methods right after the constructor, so setup finishes before events
    // arrive. loadConfig must run first because connectToDatabase reads every setting from config.
    @Inject
    public void onEnable() {
        loadConfig();
        connectToDatabase();
        startAutoDeleteTimer();
        logger.info("ServerSwitch plugin activated");
    }

    @Subscribe
    public  void onDisable(ProxyShutdownEvent event) {
        timer.cancel();
        disconnectFromDatabase();
    }

    private void connectToDatabase() {
        String ip = config.getNode("database", "ip").getString();
        String port = config.getNode("database", "port").getString();
        String database = config.getNode("database", "database").getString();
        String url = "jdbc:mysql://" + ip + ":" + port + "/" + database;
        // The string argument is the fallback returned when the node has no value.
        String username = config.getNode("database", "username").getString("Username");
        String password = config.getNode("database", "password").getString("Password");

        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
            logger.info("Attempting to connect to database at " + url + " with user " + username);
            connection = DriverManager.getConnection(url, username, password);
            // The table is only ensured after a successful connect. A failure there is just
            // logged, and the connection stays in use.
            checkAndCreateTable();
            logger.info("Connected to the database.");
        } catch (ClassNotFoundException e) {
            logger.error("MySQL Driver not found: " + e.getMessage());
        } catch (SQLException e) {
            logger.error("Error while connecting to the database: " + e.getMessage());
        }
    }

    private void disconnectFromDatabase() {
        try {
            // This guard lets the method run harmlessly when connecting failed or the connection
            // is already closed.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                logger.info("Database connection closed.");
            }
        } catch (SQLException e) {
            logger.error("Error while disconnecting from the database: " + e.getMessage());
        }
    }

    private void sendServerSwitchToDatabase(String playerName, String serverName, Timestamp timestamp) {
        if (connection == null) {
            return;
        }
        // player_name is the primary key, so REPLACE overwrites a player's earlier row and each
        // player keeps at most one row.
        try (PreparedStatement stmt = connection.prepareStatement("REPLACE INTO server_switches (player_name, target_server, timestamp) VALUES (?, ?, ?)")) {
            stmt.setString(1, playerName);
            stmt.setString(2, serverName);
            stmt.setTimestamp(3, timestamp);
            stmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Error sending server switch to the database: " + e.getMessage());
        }
    }

    private void startAutoDeleteTimer() {
        timer = new Timer(); // Immer ein neuer Timer wird erstellt, ohne zu überprüfen
        // The Timer runs its task on its own background thread, first after 2000 ms and then every
        // 2000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (connection == null) {
                    return;
                }
                // A row is deleted only when it is more than 2 seconds old by the database clock.
                // A row written 1 s before a run is 1 s old and survives; at the next run it is 3
                // s old and is removed.
                try (PreparedStatement stmt = connection.prepareStatement(
                            "DELETE FROM server_switches WHERE TIMESTAMPDIFF(SECOND, timestamp, NOW()) > 2"
                    )) {
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    logger.error("Error while deleting entries from the database: " + e.getMessage());
                }
            }
        }, 2000, 2000);
    }

    private void loadConfig() {
        try {
            Files.createDirectories(dataDirectory);

            final Path configPath = dataDirectory.resolve("velocityconfig.conf");

            if (!Files.exists(configPath)) {
                // If the bundled resource is absent, in is null and an empty file is created,
                // which then loads as an empty configuration.
                try (InputStream in = this.getClass().getResourceAsStream("/velocityconfig.conf"); OutputStream out = Files.newOutputStream(configPath)) {
                    if (in != null) {
                        in.transferTo(out);
                    }
                }
            }

            HoconConfigurationLoader loader = HoconConfigurationLoader.builder()
                    .setPath(configPath)
                    .build();
            config = loader.load();

        } catch (IOException e) {
            logger.error("Cannot create config file: " + e.getMessage());
        }
    }

    private void checkAndCreateTable() {
        try (Statement stmt = connection.createStatement()) {
            // The timestamp column defaults to the current time, but inserts from this class
            // always supply a value.
            String sql = "CREATE TABLE IF NOT EXISTS server_switches (" +
                    "player_name VARCHAR(255) NOT NULL," +
                    "target_server VARCHAR(255) NOT NULL," +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "PRIMARY KEY (player_name)" +
                    ")";
            stmt.executeUpdate(sql);
            logger.info("Table created or already exists.");
        } catch (SQLException e) {
            logger.error("Error creating/checking table: " + e.getMessage());
        }
    }
}
