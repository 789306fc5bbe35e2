/*
 * Single-method contract for objects that supply a title string.
 */
package com.lorritec.launcher.folder;

/**
 * 标题提供者
 */
public interface TitleProvider {
    String getTitle();
}
