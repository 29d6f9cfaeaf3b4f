// Stand-in for the surrounding server's archive toolkit (Entry): an entry of a zip file.
package com.zoho.toolkit.commons.archive;

public class Entry {

    private final String entryName;
    private final boolean encrypted;

    Entry(String entryName, boolean encrypted) {
        this.entryName = entryName;
        this.encrypted = encrypted;
    }

    public String entryName() {
        return entryName;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
