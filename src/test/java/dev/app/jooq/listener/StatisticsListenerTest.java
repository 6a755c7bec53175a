/*
 * Checks that StatisticsListener counts executions under their ExecuteType. The counts are static
 * and shared across the JVM, so the test takes a baseline first and then checks only the increase
 * after two reads and one write.
 */
package dev.app.jooq.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.app.jooq.example.Db;

import java.sql.Connection;
import java.util.Map;

import org.jooq.DSLContext;
import org.jooq.ExecuteType;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultConfiguration;
import org.junit.jupiter.api.Test;

class StatisticsListenerTest {

    @Test
    void countsEachExecutionUnderItsType() throws Exception {
        try (Connection connection = Db.connect()) {
            // The audit table must exist for the delete below.
            Db.runScript(connection, "audit.sql");
            DSLContext dsl = DSL.using(new DefaultConfiguration().set(connection).set(SQLDialect.MARIADB)
                .set(new StatisticsListener()));
            // Copied so the baseline stays fixed while counting goes on.
            Map<ExecuteType, Integer> before = Map.copyOf(StatisticsListener.getStatistics());

            dsl.selectOne().fetch();
            dsl.selectOne().fetch();
            // falseCondition matches no rows, but the statement still executes as a WRITE.
            dsl.deleteFrom(DSL.table("audit")).where(DSL.falseCondition()).execute();

            Map<ExecuteType, Integer> after = StatisticsListener.getStatistics();
            // getOrDefault covers a type with no entry yet, for example READ before any read gives
            // 0 + 2.
            assertEquals(before.getOrDefault(ExecuteType.READ, 0) + 2, after.get(ExecuteType.READ));
            assertEquals(before.getOrDefault(ExecuteType.WRITE, 0) + 1, after.get(ExecuteType.WRITE));
        }
    }
}
