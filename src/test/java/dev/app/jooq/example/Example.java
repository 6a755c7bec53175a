/*
 * Runs all three listeners together on a single connection. It first creates the schema with plain
 * JDBC, which no listener sees, and then inserts a book and updates it so that two audit revisions
 * exist. Finally it prints those revisions with their audit_book copies, followed by the global
 * statistics.
 */
package dev.app.jooq.example;

import static dev.app.jooq.example.Book.BOOK;

import dev.app.jooq.example.Book.BookRecord;
import dev.app.jooq.listener.AuditRecordListener;
import dev.app.jooq.listener.JooqSlowQueryListener;
import dev.app.jooq.listener.StatisticsListener;

import java.sql.Connection;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultConfiguration;

/**
 * Sets the three listeners on one jOOQ Configuration, stores a book and changes it, and prints
 * what they recorded. The first argument is the slow-query threshold in milliseconds (default 100).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // A non-numeric first argument throws NumberFormatException before any connection is
        // opened.
        long thresholdMillis = args.length > 0 ? Long.parseLong(args[0]) : 100;
        try (Connection connection = Db.connect()) {
            Db.runScript(connection, "audit.sql");
            Db.runScript(connection, "book.sql");
            // Both execute listeners go in one set call because a later set of the same kind
            // replaces the listeners set before it.
            DSLContext dsl = DSL.using(new DefaultConfiguration().set(connection).set(SQLDialect.MARIADB)
                .set(new AuditRecordListener())
                .set(new JooqSlowQueryListener(thresholdMillis), new StatisticsListener()));

            // A new record, so the first store() inserts and gets a generated id.
            BookRecord book = dsl.newRecord(BOOK).setTitle("Dune").setUpdatedBy(1L);
            book.store();
            // The record is already stored, so this store() updates the same row and adds a second
            // revision.
            book.setTitle("Dune Messiah").setUpdatedBy(2L).store();

            // Joins each audit revision to this book's audit_book rows through REV.
            System.out.println(dsl.fetch(
                "select audit.* from audit join audit_book on audit.id = REV where audit_book.id = ?",
                book.getId()));
            System.out.println(dsl.fetch("select * from audit_book where id = ?", book.getId()));
            // These counts are static, so they also include the two fetches above.
            System.out.println(StatisticsListener.getStatistics());
        }
    }
}
