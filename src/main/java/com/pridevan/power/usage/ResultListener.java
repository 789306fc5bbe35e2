/*
 * Callback that receives per-package usage results and the monitor's dataChanged flag.
 */
package com.pridevan.power.usage;

import java.util.List;

public interface ResultListener {
    void onResults(List<UsageEntry> results, boolean dataChanged);
}
