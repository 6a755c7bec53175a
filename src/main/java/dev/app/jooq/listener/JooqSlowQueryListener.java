/*
 * Times each jOOQ execution from executeStart to executeEnd on the instance field timeWatch. It
 * renders the statement as formatted SQL with bind values inlined. It warns when the elapsed time
 * is over the threshold and logs the SQL at debug level.
 */
package dev.app.jooq.listener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.ExecuteContext;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultExecuteListener;

public class JooqSlowQueryListener extends DefaultExecuteListener {

    private static final Logger logger = LogManager.getLogger();

    private static final long MILLIS_PER_SECOND = 1000L;

    /**
     * Only a time strictly greater than this, in milliseconds, is logged as slow.
     */
    private final long slowQueryThresholdMillis;
    private transient long timeWatch;

    public JooqSlowQueryListener(long slowQueryThresholdMillis) {
        this.slowQueryThresholdMillis = slowQueryThresholdMillis;
    }

    @Override
    public void executeStart(ExecuteContext executeContext) {
        timeWatch = System.currentTimeMillis();
    }

    @Override
    public void executeEnd(ExecuteContext executeContext) {
        String rendered = getRenderedQuery(executeContext);
        if (rendered != null) {
            // Wall-clock difference; for example 2350 ms with a threshold of 1000 is split below
            // into 2 seconds and 350 milliseconds.
            long executionTime = System.currentTimeMillis() - timeWatch;

            if (executionTime > slowQueryThresholdMillis) {
                long seconds = executionTime / MILLIS_PER_SECOND;
                long milliseconds = executionTime % MILLIS_PER_SECOND;
                logger.warn(
                    "Slow JOOQ query [{} seconds, {} milliseconds].\n"
                        + "Use Explain to optimize rows in query: {}",
                    seconds,
                    milliseconds,
                    rendered
                );
            }

            // Every rendered statement is logged at debug level, slow or not.
            logger.debug(rendered);
        }
    }

    /**
     * Tries the query, then the routine, then the raw SQL string; returns null when none is
     * present, and executeEnd then skips timing and logging.
     */
    private String getRenderedQuery(ExecuteContext executeContext) {
        Configuration configuration = executeContext.configuration();
        DSLContext dslContext = DSL.using(executeContext.dialect(),
            configuration.settings().withRenderFormatted(true));
        String rendered;
        if (executeContext.query() != null) {
            rendered = dslContext.renderInlined(executeContext.query());
        } else if (executeContext.routine() != null) {
            rendered = dslContext.renderInlined(executeContext.routine());
        } else if (executeContext.sql() != null && !executeContext.sql().isEmpty()) {
            rendered = executeContext.sql();
        } else {
            rendered = null;
        }
        return rendered;
    }
}
