/*
 * Runs the ServerSwitchVelocity plug-in through ProxyStandIn against a MySQL database on
 * localhost, then checks the server_switches table, the plug-in's data folder and the count of
 * open sessions for the serverswitch user. The first test checks that the bundled config is copied
 * out, that one row per player is kept until the rows are removed, and that shutdown closes a
 * session. The second checks that an existing config survives and that a wrong password opens no
 * session.
 */
package me.jaltarel.serverSwitchVelocity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.proxy.ProxyStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerSwitchVelocityTest {

    @TempDir
    Path plugins;

    /**
     * JUnit makes a new instance for each test, so each test opens this connection, which is
     * itself one of the sessions counted by sessions().
     */
    private final Connection database = DriverManager.getConnection("jdbc:mysql://localhost:3306/serverswitch", "serverswitch", "serverswitch");

    /**
     * This constructor only declares the checked exception that the connection field's initializer
     * can throw.
     */
    ServerSwitchVelocityTest() throws Exception {
    }

    private Object query(String sql) throws Exception {
        try (Statement stmt = database.createStatement(); ResultSet rows = stmt.executeQuery(sql)) {
            rows.next();
            return rows.getObject(1);
        }
    }

    private Object sessions() throws Exception {
        return query("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'serverswitch'");
    }

    /**
     * Polls up to 80 times, 100 ms apart (about 8 seconds), then asserts once more so that a
     * timeout fails with the last value read.
     */
    private static void awaitEquals(Object expected, Callable<Object> actual) throws Exception {
        for (int i = 0; i < 80 && !Objects.equals(expected, actual.call()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, actual.call());
    }

    private byte[] bundledConfig() throws Exception {
        return getClass().getResourceAsStream("/velocityconfig.conf").readAllBytes();
    }

    @Test
    void recordsSwitchesDeletesThemAndDisconnectsAtShutdown() throws Exception {
        // Dropping the table first keeps rows from earlier runs out of the check, so the plug-in
        // has to create the table again on load.
        database.createStatement().execute("DROP TABLE IF EXISTS server_switches");
        Object plugin = ProxyStandIn.load(ServerSwitchVelocity.class, plugins);
        assertArrayEquals(bundledConfig(), Files.readAllBytes(plugins.resolve("serverswitchvelocity/velocityconfig.conf")));

        ProxyStandIn.type(plugin, "Alice lobby");
        ProxyStandIn.type(plugin, "Bob survival");
        ProxyStandIn.type(plugin, "Alice hub");
        String rows = "SELECT GROUP_CONCAT(player_name, ' ', target_server ORDER BY player_name) FROM server_switches";
        // Alice's second switch has replaced her first, leaving one row per player, and
        // GROUP_CONCAT joins them in name order.
        assertEquals("Alice hub,Bob survival", query(rows));
        // GROUP_CONCAT over no rows gives NULL, so this waits until every row has been removed.
        awaitEquals(null, () -> query(rows));

        long open = (Long) sessions();
        ProxyStandIn.fire(plugin, new ProxyShutdownEvent());
        // COUNT(*) comes back as a Long, and open - 1 boxes to a Long, so the two can compare
        // equal.
        awaitEquals(open - 1, this::sessions);
    }

    @Test
    void keepsExistingConfigAndStartsDespiteWrongPassword() throws Exception {
        Path config = Files.createDirectories(plugins.resolve("serverswitchvelocity")).resolve("velocityconfig.conf");
        String wrong = new String(bundledConfig()).replace("password = \"serverswitch\"", "password = \"wrong\"");
        Files.writeString(config, wrong);
        Object open = sessions();

        ProxyStandIn.load(ServerSwitchVelocity.class, plugins);

        assertEquals(wrong, Files.readString(config));
        // The count is unchanged and load returned normally, so a failed login neither throws nor
        // leaves a session open.
        assertEquals(open, sessions());
    }
}
