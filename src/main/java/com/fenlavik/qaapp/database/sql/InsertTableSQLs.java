/*
 * Builds complete insert statements for the five tables with every value written into the SQL
 * text, since DatabaseHelper runs them through execSQL without bind arguments. Text fields are
 * quoted after escape doubles their single quotes, numbers go in bare, and booleans become 1 or 0.
 * Each column list is written in the same order as its values, so a column must be added to both
 * in the same position. The helper calls these only after a select by primary key found no row,
 * and UpdateTableSQLs reuses escape for its own literals.
 */
package com.fenlavik.qaapp.database.sql;

import com.fenlavik.qaapp.chat.article_group.base.ArticleGroup;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.video.view_handle.VideoView;

public class InsertTableSQLs
{
    // 转义单引号，用于拼接到SQL字符串字面量中
    static String escape ( Object value )
    {
        // Doubling is how SQL writes a quote inside a quoted literal: It's becomes It''s, which
        // SQLite stores as It's. String.valueOf turns a null field into the text null, so a null
        // value is stored as those four letters rather than rejected by the not null column.
        return String . valueOf ( value ) . replace ( "'" , "''" ) ;
    }

    ///////////////////////////////////////////////////// 表“user_account”、“user_info”、“user_token” ↓
    public static String getInsertTableUserAccountSQLs ( User . Account account )
    {
        // SQLite has no boolean type; the flags are stored as 1 for true and 0 for false to fit
        // the integer columns.
        int logged = account . logged ? 1 : 0 ;
        int expertSuspended = account . expertSuspended ? 1 : 0 ;

        return
            "insert into user_account " +
            "("                         +
                "user_id,"              +
                "account_name,"         +
                "phone,"                +
                "pwd,"                  +
                "logged,"               +
                "expert_id,"            +
                "expert_suspended"      +
            ") values ("                +
                account . userID    + "," +
                "'" + escape ( account . accountName ) + "'," +
                account . phone     + "," +
                "'" + escape ( account . pwd ) + "'," +
                logged              + "," +
                account . expertID + "," +
                expertSuspended     +
            ")" ;
    }

    /**
     * Writes every user_info column, including user_id taken from info itself; names and values
     * run in the same order, so for example the value after total_earnings must be the
     * video_expired flag.
     */
    public static String getInsertTableUserInfoSQLs ( User . Info info )
    {
        int videoExpired = info . videoExpired ? 1 : 0 ;

        return
            "insert into user_info " +
            "("                         +
                "user_id,"              +
                "nickname,"             +
                "face_url,"             +
                "introduction,"         +
                "gender,"               +
                "city,"                 +
                "school,"               +
                "major,"                +
                "grade,"                +
                "performances,"         +
                "payment_balance,"      +
                "earning_balance,"      +
                "total_earnings,"       +
                "video_expired,"        +
                "video_expire_date,"    +
                "video_days_left,"      +
                "video_action,"         +
                "following_count,"      +
                "follower_count,"       +
                "received_like_count,"  +
                "contact_count,"        +
                "article_count,"        +
                "article_collect_count,"+
                "video_count,"          +
                "video_collect_count,"  +
                "album_count,"          +
                "album_subscribe_count,"+
                "interest_count,"       +
                "expertise_count,"      +
                "assistance_count,"     +
                "material_count,"       +
                "assistance_bought_count,"+
                "material_bought_count,"  +
                "assistance_sold_count,"  +
                "material_sold_count,"    +
                "current_status,"       +
                "current_status_desc"   +
            ") values ("                +
                info . userID + "," +
                "'" + escape ( info . nickname )     + "'," +
                "'" + escape ( info . faceUrl )      + "'," +
                "'" + escape ( info . introduction ) + "'," +
                info . gender + "," +
                "'" + escape ( info . city )   + "'," +
                "'" + escape ( info . school ) + "'," +
                "'" + escape ( info . major )  + "'," +
                "'" + escape ( info . grade )  + "'," +
                "'" + escape ( info . performances ) + "'," +
                info . paymentBalance + "," +
                info . earningBalance + "," +
                info . totalEarnings  + "," +
                videoExpired                      + "," +
                "'" + escape ( info . videoExpireDate ) + "'," +
                "'" + escape ( info . videoDaysLeft ) + "'," +
                "'" + escape ( info . videoAction )   + "'," +
                info . followingCount    + "," +
                info . followerCount     + "," +
                info . receivedLikeCount + "," +
                info . contactCount      + "," +
                info . articleCount          + "," +
                info . articleCollectCount   + "," +
                info . videoCount            + "," +
                info . videoCollectCount     + "," +
                info . albumCount            + "," +
                info . albumSubscribeCount   + "," +
                info . interestCount         + "," +
                info . expertiseCount        + "," +
                info . assistanceCount       + "," +
                info . materialCount         + "," +
                info . assistanceBoughtCount + "," +
                info . materialBoughtCount   + "," +
                info . assistanceSoldCount   + "," +
                info . materialSoldCount     + "," +
                info . currentStatus      + "," +
                "'" + escape ( info . currentStatusDesc ) + "'" +
            ")" ;
    }

    /**
     * The two expirations are written as bare numbers and the two token strings as quoted, escaped
     * text.
     */
    public static String getInsertTableUserTokenSQLs ( User . Token token )
    {
        return
            "insert into user_token " +
            "("                                 +
                "user_id,"                      +
                "access_token,"                 +
                "access_token_expiration,"      +
                "refresh_token,"                +
                "refresh_token_expiration"      +
            ") values ("                        +
                 token . userID + "," +
                "'" + escape ( token . accessToken ) + "'," +
                token . accessTokenExpiration + "," +
                "'" + escape ( token . refreshToken ) + "'," +
                token . refreshTokenExpiration  +
            ")" ;
    }
    ///////////////////////////////////////////////////// 表“user_account”、“user_info”、“user_token” ↑





    ///////////////////////////////////////////////////// 表“article_group” ↓
    public static String getInsertTableArticleGroupSQLs ( ArticleGroup group )
    {
        // All three values are numbers, so nothing is quoted or escaped; the ID from getGroupID()
        // becomes the primary key.
        return
            "insert into article_group " +
            "("                         +
                "group_id,"             +
                "last_msg_id,"          +
                "locate_msg_id"         +
            ") values ("                +
                group . getGroupID  () + "," +
                group . getLastMsgID () + "," +
                group . getLocateMsgID() +
            ")" ;
    }
    ///////////////////////////////////////////////////// 表“article_group” ↑





    ///////////////////////////////////////////////////// 表“VideoView” ↓
    public static String getInsertTableVideoViewSQLs ( VideoView videoView )
    {
        // Same unquoted numeric form; getViewDateEnd supplies the value deleteVideoViews later
        // compares with its cutoff.
        return
            "insert into video_view " +
            "("                         +
                "video_id,"             +
                "duration_mls,"         +
                "view_date_end,"        +
                "last_report_time"      +
            ") values ("                +
                videoView . getVideoID        () + "," +
                videoView . getDurationMls    () + "," +
                videoView . getViewDateEnd    () + "," +
                videoView . getLastReportTime () +
            ")" ;
    }
    ///////////////////////////////////////////////////// 表“VideoView” ↑
}
