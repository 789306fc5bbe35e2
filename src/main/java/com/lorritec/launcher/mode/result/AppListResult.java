/*
 * Result holder adding a public list of AppInfo to the inherited InfoCaches field.
 */
package com.lorritec.launcher.mode.result;

import com.lorritec.launcher.mode.info.AppInfo;

import java.util.List;

public class AppListResult extends ResultBase
{
	public List<AppInfo> apps;
}
