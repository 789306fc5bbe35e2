/*
 * Collects function-use ids in memory and, on flush, reports each distinct id once with the number
 * of times it was recorded. Without an application context flush returns early and keeps the
 * recorded ids for a later flush.
 */
package com.pridevan.plus.stats;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.SparseArray;

import com.pridevan.plus.PlusContext;

import java.util.ArrayList;
import java.util.List;

public class FuncStatsBatcher {
    private static final List<Integer> pendingIds = new ArrayList<Integer>();

    public static final void record(int id) {
        pendingIds.add(id);
    }

    @SuppressLint("UseSparseArrays")
    public static final void flush() {
        if (PlusContext.getInstance() == null || PlusContext.getInstance().getApplication() == null) {
            return;
        }
        Application application = PlusContext.getInstance().getApplication();
        int size = pendingIds.size();
        SparseArray<Integer> result = new SparseArray<Integer>();
        // Example: pending [5, 7, 5] becomes {5: 2, 7: 1} and is sent as two reports.
        for (int i = 0; i < size; i++) {
            int id = pendingIds.get(i);
            int count = result.get(id, 0);
            result.put(id, ++count);
        }
        pendingIds.clear();

        size = result.size();
        for (int i = 0; i < size; i++) {
            int id = result.keyAt(i);
            int count = result.valueAt(i);
            StatsReporter.reportCommonFunc(application, id, count);
        }
    }
}
