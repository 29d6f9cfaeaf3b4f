// Stand-in for the migration tool's state of the running migration, shared with its plug-ins.
package com.zoho.postgres.migrate;

import java.util.ArrayList;
import java.util.List;

public class MigrationStatus {

    private static final MigrationStatus STATUS = new MigrationStatus();
    private List<String> tables = new ArrayList<>();
    private List<String> skipTables = new ArrayList<>();
    private List<String> sanityFailedTables = new ArrayList<>();
    private PGVersion oldVersion;
    private PGVersion newVersion;
    private long startTime;
    private long endTime;

    public static MigrationStatus getStatus() {
        return STATUS;
    }

    public List<String> getTables() {
        return tables;
    }

    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    public List<String> getSkipTables() {
        return skipTables;
    }

    public void setSkipTables(List<String> skipTables) {
        this.skipTables = skipTables;
    }

    public List<String> getSanityFailedTables() {
        return sanityFailedTables;
    }

    public void setSanityFailedTables(List<String> sanityFailedTables) {
        this.sanityFailedTables = sanityFailedTables;
    }

    public PGVersion getOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(PGVersion oldVersion) {
        this.oldVersion = oldVersion;
    }

    public PGVersion getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(PGVersion newVersion) {
        this.newVersion = newVersion;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
