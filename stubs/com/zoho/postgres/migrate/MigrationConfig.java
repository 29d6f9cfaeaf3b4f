// Stand-in for the migration tool's settings of one migration: install properties, both databases, versions.
package com.zoho.postgres.migrate;

import java.util.Properties;

public class MigrationConfig {

    private final Properties properties;
    private final Properties oldDBProps;
    private final Properties newDBProps;
    private PGVersion oldVersion;
    private PGVersion newVersion;

    public MigrationConfig(Properties properties, Properties oldDBProps, Properties newDBProps) {
        this.properties = properties;
        this.oldDBProps = oldDBProps;
        this.newDBProps = newDBProps;
    }

    public Properties getProperties() {
        return properties;
    }

    public Properties getOldDBProps() {
        return oldDBProps;
    }

    public Properties getNewDBProps() {
        return newDBProps;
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

    public Archiver getArchiver() {
        return new Archiver();
    }

    public MigrationHandler getMigrationHandler() {
        return new MigrationHandler();
    }
}
