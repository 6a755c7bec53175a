/*
 * After jOOQ inserts or updates a record that implements AuditableRecord and has a non-null "id",
 * this listener writes a revision row to the "audit" table and then copies the row into
 * "audit_<table name>" tagged with REV and REVTYPE. The insert path copies the in-memory record.
 * The update path first finds the newest audit copy for that id, and falls back to the insert path
 * if there is none. Otherwise it rereads the stored row by primary key, writes it as an update
 * copy, and closes the previous copy by setting its REVEND to the new revision id.
 */
package dev.app.jooq.listener;

import dev.app.jooq.audit.AuditableRecord;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.RecordContext;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableRecord;
import org.jooq.impl.DSL;
import org.jooq.impl.DefaultRecordListener;
import org.jooq.impl.SQLDataType;

public class AuditRecordListener extends DefaultRecordListener {

    /**
     * REVTYPE codes: 0 marks the first audit copy of an id (a real insert, or an update with no
     * earlier history) and 1 marks an update.
     */
    private static final byte INSERT = 0;
    private static final byte UPDATE = 1;

    @Override
    public void insertEnd(RecordContext recordContext) {
        DSLContext dslContext = recordContext.dsl();
        // The cast expects every record reaching this listener to be a TableRecord; records that
        // are not AuditableRecord are left unaudited.
        TableRecord<?> tableRecord = (TableRecord<?>) recordContext.record();
        if (tableRecord instanceof AuditableRecord) {
            createAuditRecord((AuditableRecord & TableRecord<?>) tableRecord, dslContext);
        }
    }

    @Override
    public void updateEnd(RecordContext recordContext) {
        DSLContext dslContext = recordContext.dsl();
        TableRecord<?> tableRecord = (TableRecord<?>) recordContext.record();
        if (tableRecord instanceof AuditableRecord) {
            updateAuditRecord((AuditableRecord & TableRecord<?>) tableRecord, dslContext);
        }
    }

    /**
     * Rows whose "id" is null write nothing. The revision row is created first so its id can go
     * into REV. For table "account" the copy goes to "audit_account".
     */
    private <T extends TableRecord<?> & AuditableRecord> void createAuditRecord(T record, DSLContext dslContext) {
        if (Objects.nonNull(record.getValue("id"))) {
            Integer revId = createRev(record.getUpdatedBy(), dslContext);
            String tableName = record.getTable().getName();
            Map<String, Object> fields = record.intoMap();
            fields.put("REVTYPE", INSERT);
            fields.put("REV", revId);
            // Columns unknown to the source table (REV, REVTYPE) are referenced by plain name
            Map<Field<?>, Object> fieldMap = fields
                .keySet().stream()
                .map(s -> Optional.<Field<?>>ofNullable(record.field(s)).orElseGet(() -> DSL.field(s)))
                .collect(HashMap::new, (m, v) -> m.put(v, fields.get(v.getName())), HashMap::putAll);
            dslContext.insertInto(DSL.table("audit_" + tableName))
                .set(fieldMap).execute();
        }
    }

    private <T extends TableRecord<?> & AuditableRecord> void updateAuditRecord(T record, DSLContext dslContext) {
        if (Objects.nonNull(record.getValue("id"))) {
            String tableName = record.getTable().getName();
            Table<Record> audTable = DSL.table("audit_" + tableName);
            // The id is read and compared as a Long whatever the column type, with jOOQ converting
            // the stored value.
            Condition idEq = DSL.field("id", Long.class).eq(record.getValue("id", Long.class));
            // Sorting by REV descending with limit 1 picks the latest audit copy of this id, the
            // one still open.
            Record prevAudRecord = dslContext.selectFrom(audTable)
                .where(idEq).orderBy(DSL.field("REV").desc()).limit(1).fetchOne();
            // With no history the update is recorded as a first copy with REVTYPE 0, and no REVEND
            // is set.
            if (Objects.isNull(prevAudRecord)) {
                createAuditRecord(record, dslContext);
                return;
            }
            Integer revId = createRev(record.getUpdatedBy(), dslContext);
            // A table with no primary key throws a NullPointerException here; a key with no fields
            // reaches the orElseThrow below.
            List<? extends TableField<?, ?>> primaryKeyFields = Objects
                .requireNonNull(record.getTable().getPrimaryKey())
                .getFields();
            Condition condition = primaryKeyFields.stream()
                .map(field -> eqCondition(field, record))
                .reduce(DSL::and)
                .orElseThrow(() -> new IllegalStateException("Table doesn't contain primary key"));
            // The row is reread so the copy holds the values as stored, not just those in the
            // record; fetchSingle throws unless exactly one row matches.
            TableRecord<?> originalRecord = dslContext.fetchSingle(record.getTable(), condition);
            Map<String, Object> fields = originalRecord.intoMap();
            fields.put("REVTYPE", UPDATE);
            fields.put("REV", revId);
            Map<Field<?>, Object> fieldMap = fields
                .keySet().stream()
                .map(s -> Optional.<Field<?>>ofNullable(originalRecord.field(s)).orElseGet(() -> DSL.field(s)))
                .collect(HashMap::new, (m, v) -> m.put(v, fields.get(v.getName())), HashMap::putAll);
            dslContext.insertInto(audTable).set(fieldMap).execute();
            // Close the previous audit revision of this row with the new revision id
            Condition revEq = DSL.field("REV").eq(prevAudRecord.getValue("REV"));
            // Matching both REV and id limits the change to the previous copy of this row.
            dslContext.update(audTable)
                .set(DSL.field("REVEND"), revId)
                .where(revEq).and(idEq).execute();
        }
    }

    /**
     * Binding the field's own value type K lets eq type-check for primary key fields held as
     * wildcards.
     */
    private <R extends Record, K> Condition eqCondition(TableField<R, K> field, Record record) {
        return field.eq(record.get(field));
    }

    /**
     * Stores the revision id, the acting user and the current time in epoch milliseconds, then
     * returns the id for the REV column.
     */
    private Integer createRev(Long userId, DSLContext dslContext) {
        Integer revId = generateId(dslContext);
        dslContext
            .insertInto(DSL.table("audit"))
            .set(DSL.field("id"), revId)
            .set(DSL.field("user_id"), userId)
            .set(DSL.field("timestamp"), new Date().getTime())
            .execute();
        return revId;
    }

    private Integer generateId(DSLContext dslContext) {
        // The next value comes from the database function "hibernate_sequence_nextval" as a BIGINT
        // and is read into an Integer.
        return dslContext.select(
                DSL.function("hibernate_sequence_nextval", SQLDataType.BIGINT)
            ).fetchOneInto(Integer.class);
    }

}
