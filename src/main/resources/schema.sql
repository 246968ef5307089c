-- The platform's metadata tables (MariaDB / MySQL), with only the columns that theseus 5110 reads and writes.
CREATE TABLE IF NOT EXISTS bdi_tbl_34 (   -- tasks
	bdi_attrib_560 INT PRIMARY KEY,       -- task id
	bdi_attrib_562 TEXT,                  -- inputs JSON
	bdi_attrib_574 TEXT,
	bdi_attrib_56 TEXT,
	bdi_attrib_568 DATETIME,              -- updated at
	bdi_attrib_569 INT,                   -- status: 100 succeeded, 25 failed
	bdi_attrib_572 TEXT,                  -- failure message
	bdi_attrib_578 INT
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1020 ( -- databases
	bdi_attrib_223 BIGINT PRIMARY KEY,    -- database id
	bdi_attrib_224 TEXT,                  -- enciphered connection JSON: db_type, host, port, dbname, login, pwd
	bdi_attrib_295 TEXT,
	bdi_attrib_296 TEXT
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1071 ( -- table configurations
	bdi_attrib_1100 INT PRIMARY KEY,      -- table id
	bdi_attrib_1728 TEXT,                 -- select text
	bdi_attrib_1732 TEXT,                 -- filter text
	bdi_attrib_1724 BIGINT,               -- last key
	bdi_attrib_1726 DATETIME,             -- last timestamp
	bdi_attrib_1719 DATETIME,             -- scheduled date
	bdi_attrib_1725 VARCHAR(128),         -- timestamp column
	bdi_attrib_1723 VARCHAR(128),         -- key column
	bdi_attrib_1767 VARCHAR(255)          -- destination database ids, comma-separated
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1019 ( -- platforms
	bdi_attrib_170 INT PRIMARY KEY        -- platform id
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1018 ( -- platform credentials
	bdi_attrib_170 INT,                   -- platform id
	bdi_attrib_3000 TEXT                  -- enciphered JSON: access_key, secret_key, region, bucket, directory
);
