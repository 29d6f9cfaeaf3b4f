// Stand-in for the migration tool's failure exception.
package com.zoho.postgres.exception;

public class MigrationFailureException extends Exception {

    public MigrationFailureException(String message) {
        super(message);
    }
}
