// Stands in for the archive toolkit's choice of how much of the base directory an archive holds.
package com.zoho.toolkit.commons.archive;

public enum BaseDirInclusion
{
    ENTIRE
}
