/*
 * Integration tests that check what AuditRecordListener writes into the audit and audit_book
 * tables of MariaDB. One connection and DSLContext are built for the whole class after the schema
 * scripts have run. Each test stores BookRecords and then reads the audit tables back with plain
 * SQL. No test deletes rows, so each one filters by its own book's generated id.
 */
package dev.app.jooq.listener;

import static dev.app.jooq.example.Book.BOOK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.app.jooq.example.Book.BookRecord;
import dev.app.jooq.example.Db;

import java.sql.Connection;
import java.sql.SQLException;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuditRecordListenerTest {

    private static Connection connection;
    private static DSLContext dsl;

    @BeforeAll
    static void setUp() throws Exception {
        connection = Db.connect();
        Db.runScript(connection, "audit.sql");
        Db.runScript(connection, "book.sql");
        dsl = DSL.using(new DefaultConfiguration().set(connection).set(SQLDialect.MARIADB)
            .set(new AuditRecordListener()));
    }

    @AfterAll
    static void tearDown() throws SQLException {
        connection.close();
    }

    /**
     * Sorted by REV so that index 0 is the earliest revision of the book.
     */
    private static Result<Record> auditRows(Long bookId) {
        return dsl.fetch("select * from audit_book where id = ? order by REV", bookId);
    }

    @Test
    void insertWritesRevisionAndAuditCopy() {
        BookRecord book = dsl.newRecord(BOOK).setTitle("Dune").setUpdatedBy(7L);
        book.store();

        Record row = auditRows(book.getId()).get(0);
        assertEquals("Dune", row.get("title"));
        assertEquals(7L, row.get("updated_by", Long.class));
        // REVTYPE 0 marks an insert, and a null REVEND marks the revision that is still current.
        assertEquals(0, row.get("REVTYPE", Integer.class));
        assertNull(row.get("REVEND"));
        Record revision = dsl.fetchSingle("select * from audit where id = ?", row.get("REV"));
        assertEquals(7L, revision.get("user_id", Long.class));
        // The timestamp is in epoch milliseconds and must lie within 60 000 ms of the test clock.
        assertTrue(Math.abs(System.currentTimeMillis() - revision.get("timestamp", Long.class)) < 60_000);
    }

    @Test
    void updateWritesRevisionAndClosesOnlyThePreviousOne() {
        BookRecord book = dsl.newRecord(BOOK).setTitle("Emma").setUpdatedBy(1L);
        book.store();
        book.setTitle("Emma, annotated").setUpdatedBy(2L).store();

        Result<Record> rows = auditRows(book.getId());
        assertEquals(2, rows.size());
        Record current = rows.get(1);
        assertEquals(1, current.get("REVTYPE", Integer.class));
        assertEquals("Emma, annotated", current.get("title"));
        assertEquals(2L, current.get("updated_by", Long.class));
        assertNull(current.get("REVEND"));
        // The first revision's REVEND equals the new REV, so the update closed it.
        assertEquals(current.get("REV", Integer.class), rows.get(0).get("REVEND", Integer.class));
        assertEquals(2L, dsl.fetchValue("select user_id from audit where id = ?", current.get("REV")));
        // Exactly one row in all of audit_book has this REVEND, so no other revision was closed.
        assertEquals(1, dsl.fetchCount(DSL.table("audit_book"), DSL.field("REVEND").eq(current.get("REV"))));
    }

    @Test
    void updateWithoutEarlierAuditRowIsWrittenAsInsert() {
        // This context has no listener, so the insert leaves no audit rows.
        BookRecord unaudited = DSL.using(connection, SQLDialect.MARIADB).newRecord(BOOK)
            .setTitle("Ulysses").setUpdatedBy(3L);
        unaudited.store();
        int revisions = dsl.fetchCount(DSL.table("audit"));

        // Fetched through the audited context so that store() runs as an update, and updated_by
        // stays 3.
        dsl.fetchSingle(BOOK, BOOK.ID.eq(unaudited.getId())).setTitle("Ulysses, annotated").store();

        // fetchSingle also asserts that exactly one audit row exists for the book.
        Record row = dsl.fetchSingle("select * from audit_book where id = ?", unaudited.getId());
        assertEquals("Ulysses, annotated", row.get("title"));
        assertEquals(0, row.get("REVTYPE", Integer.class));
        // The update added exactly one revision.
        assertEquals(revisions + 1, dsl.fetchCount(DSL.table("audit")));
    }
}
