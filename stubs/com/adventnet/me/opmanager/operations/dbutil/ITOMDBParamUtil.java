// Stands in for the surrounding server's database settings: the PostgreSQL of conf/database_params.conf.
package com.adventnet.me.opmanager.operations.dbutil;

public class ITOMDBParamUtil
{
    private static final ITOMDBParamUtil INSTANCE = new ITOMDBParamUtil();

    public static ITOMDBParamUtil getInstance()
    {
        return INSTANCE;
    }

    public static ITOMDBParamUtil getInstanceWithConfigurationParser()
    {
        return INSTANCE;
    }

    public boolean isKingbase()
    {
        return false;
    }

    public boolean isPgSQL()
    {
        return true;
    }

    /**
     * The database server is started by server/bin/startdb.sh, not by the product.
     */
    public boolean isStartDBServer()
    {
        return false;
    }

    public boolean isRemotePgSQL()
    {
        return false;
    }

    public String getDBTypeDirName()
    {
        return "pgsql";
    }

    public String getXmlDBTag(boolean isUpperCase)
    {
        return isUpperCase ? "PGSQL" : "pgsql";
    }

    public String getDBType(boolean isLowerCase)
    {
        return isLowerCase ? "postgres" : "POSTGRES";
    }

    public int getDBTypeInt()
    {
        return 1;
    }

    public boolean isMSSQL() {
        return false;
    }
}
