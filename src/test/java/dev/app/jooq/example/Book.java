/*
 * Defines the jOOQ table "book" and its record type the way generated code would, so the tests and
 * the example can store rows through AuditRecordListener. The singleton BOOK supplies the fields
 * that every BookRecord reads and writes, so BOOK must exist before any record is built.
 * BookRecord meets AuditableRecord by returning its updated_by column, and its setters return the
 * record so calls can be chained before store().
 */
package dev.app.jooq.example;

import dev.app.jooq.audit.AuditableRecord;

import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * The application's table "book", written as jOOQ's code generator would.
 */
public class Book extends TableImpl<Book.BookRecord> {

    public static final Book BOOK = new Book();

    /**
     * Declared as identity, so jOOQ reads the generated key back into the record on insert, which
     * lets getId() work right after store().
     */
    public final TableField<BookRecord, Long> ID =
        createField(DSL.name("id"), SQLDataType.BIGINT.nullable(false).identity(true), this, "");
    public final TableField<BookRecord, String> TITLE =
        createField(DSL.name("title"), SQLDataType.VARCHAR(255), this, "");
    public final TableField<BookRecord, Long> UPDATED_BY =
        createField(DSL.name("updated_by"), SQLDataType.BIGINT, this, "");

    private Book() {
        super(DSL.name("book"));
    }

    @Override
    public Class<BookRecord> getRecordType() {
        return BookRecord.class;
    }

    @Override
    public UniqueKey<BookRecord> getPrimaryKey() {
        // A new key over ID alone is built on each call, and store() uses this key to choose
        // between insert and update.
        return Internal.createUniqueKey(this, DSL.name("KEY_book_PRIMARY"), new TableField[] { ID }, true);
    }

    public static class BookRecord extends UpdatableRecordImpl<BookRecord> implements AuditableRecord {

        public BookRecord() {
            super(BOOK);
        }

        public Long getId() {
            return get(BOOK.ID);
        }

        public BookRecord setTitle(String title) {
            set(BOOK.TITLE, title);
            return this;
        }

        @Override
        public Long getUpdatedBy() {
            // Null when updated_by was never set on this record.
            return get(BOOK.UPDATED_BY);
        }

        public BookRecord setUpdatedBy(Long updatedBy) {
            set(BOOK.UPDATED_BY, updatedBy);
            return this;
        }
    }
}
