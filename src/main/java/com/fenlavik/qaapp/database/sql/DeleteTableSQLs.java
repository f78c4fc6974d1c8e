/*
 * Builds the video_view delete whose single ? receives the cutoff that deleteVideoViews binds.
 */
package com.fenlavik.qaapp.database.sql;

public class DeleteTableSQLs
{
    ///////////////////////////////////////////////////// 表“VideoView” ↓
    public static String getDeleteTableVideoViewSQLs ( )
    {
        return
            "delete from video_view where " +
                "view_date_end < ?" ;
    }
    ///////////////////////////////////////////////////// 表“VideoView” ↑
}
