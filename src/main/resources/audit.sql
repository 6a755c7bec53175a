-- Revision ids and revision rows written by AuditRecordListener.
CREATE SEQUENCE IF NOT EXISTS hibernate_sequence;
CREATE FUNCTION IF NOT EXISTS hibernate_sequence_nextval() RETURNS BIGINT RETURN NEXTVAL(hibernate_sequence);
CREATE TABLE IF NOT EXISTS audit (id INT PRIMARY KEY, user_id BIGINT, timestamp BIGINT);
