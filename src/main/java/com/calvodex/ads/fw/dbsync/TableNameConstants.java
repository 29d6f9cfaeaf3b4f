/*
 * Holds the names of the DB sync tables and their columns as string constants, with one nested
 * class per table, so that query code such as EventConflictResolver can build its Table and Column
 * references from them.
 */
package com.calvodex.ads.fw.dbsync;

public class TableNameConstants {

    public static final String BATCH_UPDATE = "BATCH_UPDATE";
    public static final String IS_ENABLED = "IS_ENABLED";

    public static final class ADSDBSyncDistribution {

        public static final String TABLE = "ADSDBSyncDistribution";
        public static final String DISTRIBUTION_ID = "DISTRIBUTION_ID";
        public static final String PRODUCT_ID = "PRODUCT_ID";
        public static final String LAST_EVENT_ID = "LAST_EVENT_ID";

    }

    public static final class ADSDBSyncSubscription {

        public static final String TABLE = "ADSDBSyncSubscription";
        public static final String SUBSCRIPTION_ID = "SUBSCRIPTION_ID";
        public static final String PRODUCT_ID = "PRODUCT_ID";
        public static final String LAST_EVENT_ID = "LAST_EVENT_ID";

    }

    /**
     * Names the same table as ADSDBSyncDistribution but lists only its key column.
     */
    public static final class ADSDBSYNCDISTRIBUTION {

        public static final String TABLE = "ADSDBSyncDistribution";
        public static final String DISTRIBUTION_ID = "DISTRIBUTION_ID";

    }

    /**
     * EventConflictResolver reads ROW as the stored row JSON text and EVENT_ID as the numeric id
     * it compares against incoming events, and it joins on ROW_ID.
     */
    public final class ADSDBSYNCEVENTS {

        public static final String TABLE = "ADSDBSyncEvents";
        public static final String EVENT_ID = "EVENT_ID";
        public static final String EVENT = "EVENT";
        public static final String ROW = "ROW";
        public static final String ROW_ID = "ROW_ID";

    }

    public final class ADSDBSYNCPARAMS {

        public static final String TABLE = "ADSDBSYNCPARAMS";
        public static final String BATCH_SYNC_EVENT_COUNT = "BATCH_SYNC_EVENT_COUNT";
        public static final String BATCH_SYNC_ROW_COUNT = "BATCH_SYNC_ROW_COUNT";
        public static final String BATCH_SYNC_MODULES = "BATCH_SYNC_MODULES";

    }

    /**
     * Holds one row per unique-column name and value of a stored event row, linked to
     * ADSDBSyncEvents through ROW_ID.
     */
    public final class ADSDBSYNCROWUNIQUECOLUMNS {

        public static final String TABLE = "ADSDBSyncRowUniqueColumns";
        public static final String PARAM_NAME = "PARAM_NAME";
        public static final String PARAM_VALUE = "PARAM_VALUE";
        public static final String ROW_ID = "ROW_ID";

    }

    public final class ADSDBSYNCMODULES {

        public static final String TABLE = "ADSDBSyncModules";
        public static final String MODULE_NAME = "MODULE_NAME";
        public static final String FORCE_PUBLISH = "FORCE_PUBLISH";
        public static final String REPUBLISH = "REPUBLISH";
        /**
         * Modules with this column set to false are read once into the list of modules whose rows
         * skip conflict resolution.
         */
        public static final String RESOLVE_EVENT_CONFLICT = "RESOLVE_EVENT_CONFLICT";

    }

}
