/*
 * Plain holder with one public InfoCaches field, inherited by AppListResult, CategoryResult,
 * ScanRequest and SearchResult.
 */
package com.lorritec.launcher.mode.result;

import com.lorritec.launcher.mode.info.InfoCaches;

public class ResultBase
{
    public InfoCaches info;
}
