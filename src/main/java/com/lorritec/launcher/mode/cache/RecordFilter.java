package com.lorritec.launcher.mode.cache;

/**
 * Callback for RecordDao.query: returning false stops iterating the remaining rows.
 */
public interface RecordFilter {
    /**
     * 记录筛选器
     *
     * @param record 筛选的对象(应用启动数据)
     * @return <tt>true</tt>继续;<tt>false</tt>停止
     */
    boolean accept(ItemRecord record);
}
