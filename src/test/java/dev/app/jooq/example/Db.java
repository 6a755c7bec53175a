/*
 * Opens JDBC connections to MariaDB and prepares the schema by running SQL script resources, for
 * the tests and Example. Each caller owns and closes the connections it gets.
 */
package dev.app.jooq.example;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The connection to MariaDB shared by the tests and the example, from the system properties
 * db.url, db.user and db.password.
 */
public final class Db {

    private Db() {
    }

    public static Connection connect() throws SQLException {
        // Each default applies on its own when that system property is absent.
        return DriverManager.getConnection(
            System.getProperty("db.url", "jdbc:mariadb://localhost:3306/app"),
            System.getProperty("db.user", "app"),
            System.getProperty("db.password", "app"));
    }

    /**
     * Runs the statements of a script on the classpath, separated by ";".
     */
    public static void runScript(Connection connection, String resource) throws IOException, SQLException {
        // The leading "/" resolves the name from the classpath root, and a missing resource leaves
        // in null, so readAllBytes fails with a NullPointerException.
        try (InputStream in = Db.class.getResourceAsStream("/" + resource);
             Statement statement = connection.createStatement()) {
            // Every ";" splits, so a script may use ";" only between statements and never inside a
            // literal or a comment.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                // Skips the pieces left by a trailing ";", for example "a;b;\n" gives "a", "b" and
                // "\n", and the last one is dropped.
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
