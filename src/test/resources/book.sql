-- The application's audited table "book" and its audit copy.
CREATE TABLE IF NOT EXISTS book (id BIGINT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(255), updated_by BIGINT);
CREATE TABLE IF NOT EXISTS audit_book (id BIGINT NOT NULL, title VARCHAR(255), updated_by BIGINT,
    REV INT NOT NULL, REVTYPE TINYINT, REVEND INT, PRIMARY KEY (id, REV));
