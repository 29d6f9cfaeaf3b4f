-- Tables that the server's jobs read and write, run by the persistence layer on its first use.
-- Names are written unquoted, so PostgreSQL folds them to lower case; the layer quotes them in lower case.

CREATE TABLE IF NOT EXISTS ADSExportVsPassword (
    EXPORT_ID BIGINT PRIMARY KEY,
    EXPORT_PASSWORD VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS FwDateRanges (
    RANGE_ID BIGSERIAL PRIMARY KEY,
    RANGE_NAME VARCHAR(100),
    RANGE_DESC VARCHAR(255),
    RANGE_DISPLAY_NAME VARCHAR(100),
    START_TIME_MILLIS BIGINT,
    END_TIME_MILLIS BIGINT,
    IS_PREDEFINED BOOLEAN NOT NULL DEFAULT FALSE,
    "order" INTEGER
);

-- The predefined ranges, listed for every user before the user's own.
INSERT INTO FwDateRanges (RANGE_NAME, RANGE_DISPLAY_NAME, IS_PREDEFINED, "order")
SELECT v.name, v.name, TRUE, v.position
FROM (VALUES ('Today', 1), ('Yesterday', 2), ('Last 24 Hours', 3), ('Last 7 Days', 4), ('Last 30 Days', 5),
             ('This month', 6), ('Last month', 7), ('Custom', 8)) AS v(name, position)
WHERE NOT EXISTS (SELECT 1 FROM FwDateRanges WHERE IS_PREDEFINED);

CREATE TABLE IF NOT EXISTS FwUserDateRangeMapping (
    MAPPING_ID BIGSERIAL PRIMARY KEY,
    RANGE_ID BIGINT NOT NULL REFERENCES FwDateRanges (RANGE_ID) ON DELETE CASCADE,
    USER_ID BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS ADSTechnicianAuditUserVsFields (
    USER_ID BIGINT PRIMARY KEY,
    SELECTED_FIELDS VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS ADSPersonalizeSettings (
    USER_ID BIGINT PRIMARY KEY,
    TIME_ZONE VARCHAR(100),
    DATE_TIME_FORMAT VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS ADSDateTimeFormat (
    UNIQUE_ID BIGSERIAL PRIMARY KEY,
    SERVER_VALUE VARCHAR(100),
    CLIENT_VALUE VARCHAR(100)
);
