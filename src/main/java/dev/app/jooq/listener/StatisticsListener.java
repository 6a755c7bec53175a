/*
 * Counts executions per ExecuteType in one static map shared by all instances and readable through
 * a read-only view.
 */
package dev.app.jooq.listener;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jooq.ExecuteContext;
import org.jooq.ExecuteType;
import org.jooq.impl.DefaultExecuteListener;

public class StatisticsListener extends DefaultExecuteListener {

    private static final Map<ExecuteType, Integer> STATISTICS = new ConcurrentHashMap<>();

    @Override
    public void start(ExecuteContext executeContext) {
        // The first start of a type stores 1 and each later start adds one, atomically per key.
        STATISTICS.merge(executeContext.type(), 1, (oldValue, newValue) -> oldValue + 1);
    }

    public static Map<ExecuteType, Integer> getStatistics() {
        // The view follows later counts instead of copying them.
        return Collections.unmodifiableMap(STATISTICS);
    }

}
