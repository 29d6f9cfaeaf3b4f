// Stand-in for the migration tool's outcome of one migration.
package com.zoho.postgres.migrate;

public class MigrationResult {

    private final boolean success;
    private final String message;

    public MigrationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return (success ? "SUCCESS" : "FAILURE") + " :: " + message;
    }
}
