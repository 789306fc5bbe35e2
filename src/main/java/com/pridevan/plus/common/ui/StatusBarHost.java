package com.pridevan.plus.common.ui;

/**
 * Marker interface for activities that manage status bar tinting.
 */
public interface StatusBarHost {

}
