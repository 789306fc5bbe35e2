package com.pridevan.power.usage;

/**
 * Callback for each row read, in newest-first order.
 */
interface EntryFilter {
    /**
     * Accept an entry
     * @param entry The entry
     * @return true to go on, false to stop any further callbacks
     */
    boolean accept(UsageEntry entry);
}
