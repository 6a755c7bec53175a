package dev.app.jooq.audit;

/**
 * A record whose inserts and updates AuditRecordListener writes to its audit table. The
 * application's records implement it.
 */
public interface AuditableRecord {

    /**
     * The id of the user who made the change, written to the revision row.
     */
    Long getUpdatedBy();
}
