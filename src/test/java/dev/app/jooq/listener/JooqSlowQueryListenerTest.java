/*
 * Checks JooqSlowQueryListener's log output by capturing its logger's events in memory. The
 * appender is attached once for the class, and using() clears EVENTS and builds a context with a
 * given threshold. Each test then runs one statement and compares the messages logged at WARN and
 * at DEBUG.
 */
package dev.app.jooq.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.app.jooq.example.Db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JooqSlowQueryListenerTest {

    private static final List<LogEvent> EVENTS = new CopyOnWriteArrayList<>();
    private static Connection connection;

    @BeforeAll
    static void setUp() throws SQLException {
        // Its arguments are a name, no filter, no layout and ignoreExceptions set to true.
        Appender appender = new AbstractAppender("events", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                // Copied with toImmutable because Log4j may reuse a mutable event object after
                // append returns.
                EVENTS.add(event.toImmutable());
            }
        };
        // Log4j does not deliver events to an appender that has not been started.
        appender.start();
        ((Logger) LogManager.getLogger(JooqSlowQueryListener.class)).addAppender(appender);
        connection = Db.connect();
    }

    @AfterAll
    static void tearDown() throws SQLException {
        connection.close();
    }

    private static DSLContext using(long thresholdMillis) {
        // Cleared here so each test sees only the events of its own statement.
        EVENTS.clear();
        return DSL.using(new DefaultConfiguration().set(connection).set(SQLDialect.MARIADB)
            .set(new JooqSlowQueryListener(thresholdMillis)));
    }

    private static List<String> messages(Level level) {
        return EVENTS.stream().filter(event -> event.getLevel() == level)
            .map(event -> event.getMessage().getFormattedMessage()).collect(Collectors.toList());
    }

    @Test
    void slowStatementIsLoggedAsWarning() {
        // The statement sleeps about 300 ms, above the 100 ms threshold.
        using(100).fetch("select sleep(0.3)");

        List<String> warnings = messages(Level.WARN);
        assertEquals(1, warnings.size());
        // At 300 ms the whole-seconds part of the message is 0.
        assertTrue(warnings.get(0).startsWith("Slow JOOQ query [0 seconds, "), warnings.get(0));
        assertTrue(warnings.get(0).contains("select sleep(0.3)"), warnings.get(0));
    }

    @Test
    void fastStatementIsLoggedAtDebugWithBindValuesInlined() {
        // A 60 000 ms threshold keeps this statement out of WARN.
        using(60_000).select(DSL.val(5)).fetch();

        assertEquals(List.of(), messages(Level.WARN));
        List<String> statements = messages(Level.DEBUG);
        assertEquals(1, statements.size());
        // (?s) lets ".*" match across line breaks, and "5" must appear inlined in place of a bind
        // placeholder.
        assertTrue(statements.get(0).matches("(?s)select\\s+5.*"), statements.get(0));
    }
}
