package com.calvodex.itom.postgres.migrate.historical;

/**
 * The sections of a pg_dump: the schema before the rows, the rows, and the indexes and constraints after them.
 */
public enum PGMigrateSection {
	PRE_DATA,
	DATA,
	POST_DATA
}
