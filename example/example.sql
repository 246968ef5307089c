-- A small example for the README: load it into the metadata database janus after schema.sql.
-- Source: the MariaDB table shop.customers; its connection row (database 1), a destination database row
-- (database 2, db_type MySQL: nulls written \N), the table's configuration (table 10) and a task (task 1).
-- The stand-in cipher is Base64 of the JSON text.
CREATE DATABASE IF NOT EXISTS shop;
CREATE TABLE IF NOT EXISTS shop.customers (id INT PRIMARY KEY, name VARCHAR(40), city VARCHAR(40), updated_at DATETIME);
REPLACE INTO shop.customers VALUES (1, 'Ada', 'London', '2026-01-01 10:00:00'), (2, 'Linus', NULL, '2026-01-02 10:00:00');
REPLACE INTO bdi_tbl_1020 (bdi_attrib_223, bdi_attrib_224) VALUES
	(1, TO_BASE64('{"db_type":"MySQL","host":"localhost","port":3306,"dbname":"shop","login":"theseus","pwd":"theseus"}')),
	(2, TO_BASE64('{"db_type":"MySQL","host":"localhost","port":3306,"dbname":"dw","login":"theseus","pwd":"theseus"}'));
REPLACE INTO bdi_tbl_1071 (bdi_attrib_1100, bdi_attrib_1728, bdi_attrib_1732, bdi_attrib_1724, bdi_attrib_1725, bdi_attrib_1723, bdi_attrib_1767)
	VALUES (10, 'select * FROM customers', '`updated_at` > ''BD1+TSPKIDE'' and `id` > BD1+KEYFIDE', 0, 'updated_at', 'id', '2');
REPLACE INTO bdi_tbl_34 (bdi_attrib_560, bdi_attrib_562) VALUES
	(1, '{"bdi_attrib_1100":10,"bdi_attrib_800":1,"bdi_attrib_223":1,"dst_folder_path":"/tmp/theseus-5110/out"}');
