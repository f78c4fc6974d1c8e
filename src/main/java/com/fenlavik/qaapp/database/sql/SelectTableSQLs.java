/*
 * Supplies the lookup statements DatabaseHelper passes to rawQuery, each with one ? for the
 * primary key that the helper binds from its selection arguments. Columns are named rather than
 * selected with *, so the cursor handed to the models' query methods has a fixed set of columns
 * whatever the table later gains. The same strings serve as existence probes before each upsert.
 */
package com.fenlavik.qaapp.database.sql;

public class SelectTableSQLs
{
    ///////////////////////////////////////////////////// 表“user_account”、“user_info”、“user_token” ↓
    public static String getSelectTableUserAccountSQLs ( )
    {
        // The space after the last column name keeps it apart from the following from; without it
        // the SQL would read expert_suspendedfrom.
        return
            "select " +
                "user_id,"              +
                "account_name,"         +
                "phone,"                +
                "pwd,"                  +
                "logged,"               +
                "expert_id,"            +
                "expert_suspended "     +
            "from user_account where "  +
                "user_id = ?" ;
    }

    public static String getSelectTableUserInfoSQLs ( )
    {
        // Lists the same columns as the user_info insert, in the same order, with a trailing space
        // before from.
        return
            "select " +
                "user_id," +
                "nickname," +
                "face_url," +
                "introduction," +
                "gender," +
                "city," +
                "school," +
                "major," +
                "grade," +
                "performances," +
                "payment_balance," +
                "earning_balance," +
                "total_earnings," +
                "video_expired," +
                "video_expire_date," +
                "video_days_left," +
                "video_action," +
                "following_count," +
                "follower_count," +
                "received_like_count," +
                "contact_count," +
                "article_count," +
                "article_collect_count," +
                "video_count," +
                "video_collect_count," +
                "album_count," +
                "album_subscribe_count," +
                "interest_count," +
                "expertise_count," +
                "assistance_count," +
                "material_count," +
                "assistance_bought_count," +
                "material_bought_count," +
                "assistance_sold_count," +
                "material_sold_count," +
                "current_status," +
                "current_status_desc " +
            "from user_info where " +
                "user_id = ?" ;
    }

    public static String getSelectTableUserTokenSQLs ( )
    {
        // Returns both tokens and their expirations for one user_id.
        return
            "select " +
                "user_id,"                      +
                "access_token,"                 +
                "access_token_expiration,"      +
                "refresh_token,"                +
                "refresh_token_expiration "     +
            "from user_token where " +
                "user_id = ?" ;
    }
    ///////////////////////////////////////////////////// 表“user_account”、“user_info”、“user_token” ↑





    ///////////////////////////////////////////////////// 表“article_group” ↓
    public static String getSelectTableArticleGroupSQLs ( )
    {
        // Keyed by group_id; used by both getArticleGroup and putArticleGroup.
        return
            "select " +
                "group_id,"             +
                "last_msg_id,"          +
                "locate_msg_id "        +
            "from article_group where " +
                "group_id = ?" ;
    }
    ///////////////////////////////////////////////////// 表“article_group” ↑





    ///////////////////////////////////////////////////// 表“VideoView” ↓
    public static String getSelectTableVideoViewSQLs ( )
    {
        // Keyed by video_id; used by both getVideoView and putVideoView.
        return
            "select " +
                "video_id,"             +
                "duration_mls,"         +
                "view_date_end,"        +
                "last_report_time "     +
            "from video_view where " +
                "video_id = ?" ;
    }
    ///////////////////////////////////////////////////// 表“VideoView” ↑
}
