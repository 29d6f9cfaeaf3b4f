package com.calvodex.itom.upgrade.hotswap;

/**
 * Outcome of a hotswap operation.
 */
enum HotSwapStatus {
    /**
     * Declaration order fixes ordinal(): PARTIAL 0, SKIPPED 1, COMPLETED 2.
     */
    PARTIAL, SKIPPED, COMPLETED;
}
