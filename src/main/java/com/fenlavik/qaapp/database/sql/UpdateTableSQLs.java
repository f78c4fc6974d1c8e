/*
 * Builds update statements that overwrite every non-key column of one row, with values written
 * into the SQL text the same way as the insert builders and quoted text passed through
 * InsertTableSQLs.escape. Each where clause matches the primary key against the ID held in the
 * object, and the key column itself is never assigned. DatabaseHelper runs these only after its
 * select found a row for that key; had none matched, the update would change nothing and raise no
 * error.
 */
package com.fenlavik.qaapp.database.sql;

import com.fenlavik.qaapp.chat.article_group.base.ArticleGroup;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.video.view_handle.VideoView;

public class UpdateTableSQLs
{
    ///////////////////////////////////////////////////// 表“user_account”、“user_info”、“user_token” ↓
    public static String getUpdateTableUserAccountSQLs ( User . Account account )
    {
        // Flags become 1 or 0 to fit the integer columns, as in the insert builder.
        int logged = account . logged ? 1 : 0 ;
        int expertSuspended = account . expertSuspended ? 1 : 0 ;

        // phone and expert_id go in as unquoted numbers, while account_name and pwd are quoted
        // after escaping; the space before where separates it from the last assignment.
        return
            "update user_account set " +
                "account_name     = '" + InsertTableSQLs . escape ( account . accountName ) + "'," +
                "phone            = " + account . phone     + "," +
                "pwd              = " + "'" + InsertTableSQLs . escape ( account . pwd ) + "'," +
                "logged           = " + logged              + "," +
                "expert_id        = " + account . expertID  + "," +
                "expert_suspended = " + expertSuspended +
            " where " +
                "user_id          = " + account . userID ;
    }

    public static String getUpdateTableUserInfoSQLs ( User . Info info )
    {
        int videoExpired = info . videoExpired ? 1 : 0 ;

        // Assignment order need not follow the table: contact_count comes right after
        // total_earnings here, which SQLite accepts because each assignment names its column. A
        // column added to user_info must still be added here, or updates leave it at its old
        // value.
        return
            "update user_info set " +
                "nickname                 = '" + InsertTableSQLs . escape ( info . nickname ) + "'," +
                "face_url                 = '" + InsertTableSQLs . escape ( info . faceUrl ) + "'," +
                "introduction             = '" + InsertTableSQLs . escape ( info . introduction ) + "'," +
                "gender                   = " + info . gender + "," +
                "city                     = '" + InsertTableSQLs . escape ( info . city ) + "'," +
                "school                   = '" + InsertTableSQLs . escape ( info . school ) + "'," +
                "major                    = '" + InsertTableSQLs . escape ( info . major ) + "'," +
                "grade                    = '" + InsertTableSQLs . escape ( info . grade ) + "'," +
                "performances             = '" + InsertTableSQLs . escape ( info . performances ) + "'," +
                "payment_balance          = " + info . paymentBalance + "," +
                "earning_balance          = " + info . earningBalance + "," +
                "total_earnings           = " + info . totalEarnings + "," +
                "contact_count            = " + info . contactCount + "," +
                "video_expired            = " + videoExpired + "," +
                "video_expire_date        = '" + InsertTableSQLs . escape ( info . videoExpireDate ) + "'," +
                "video_days_left          = '" + InsertTableSQLs . escape ( info . videoDaysLeft ) + "'," +
                "video_action             = '" + InsertTableSQLs . escape ( info . videoAction ) + "'," +
                "following_count          = " + info . followingCount + "," +
                "follower_count           = " + info . followerCount + "," +
                "received_like_count      = " + info . receivedLikeCount + "," +
                "article_count            = " + info . articleCount + "," +
                "article_collect_count    = " + info . articleCollectCount + "," +
                "video_count              = " + info . videoCount + "," +
                "video_collect_count      = " + info . videoCollectCount + "," +
                "album_count              = " + info . albumCount + "," +
                "album_subscribe_count    = " + info . albumSubscribeCount + "," +
                "interest_count           = " + info . interestCount + "," +
                "expertise_count          = " + info . expertiseCount + "," +
                "assistance_count         = " + info . assistanceCount + "," +
                "material_count           = " + info . materialCount + "," +
                "assistance_bought_count  = " + info . assistanceBoughtCount + "," +
                "material_bought_count    = " + info . materialBoughtCount + "," +
                "assistance_sold_count    = " + info . assistanceSoldCount + "," +
                "material_sold_count      = " + info . materialSoldCount + "," +
                "current_status           = " + info . currentStatus + "," +
                "current_status_desc      = '" + InsertTableSQLs . escape ( info . currentStatusDesc ) + "'" +
            " where " +
                "user_id                  = " + info . userID ;
    }

    public static String getUpdateTableUserTokenSQLs ( User . Token token )
    {
        // Replaces both tokens and both expirations for token.userID in one statement, so a new
        // pair is written together.
        return
            "update user_token set " +
                "access_token             = '" + InsertTableSQLs . escape ( token . accessToken ) + "'," +
                "access_token_expiration  = " + token . accessTokenExpiration + "," +
                "refresh_token            = '" + InsertTableSQLs . escape ( token . refreshToken ) + "'," +
                "refresh_token_expiration = " + token . refreshTokenExpiration +
            " where " +
                "user_id                  = " + token . userID ;
    }
    ///////////////////////////////////////////////////// 表“user_account”、“user_info”、“user_token” ↑





    ///////////////////////////////////////////////////// 表“article_group” ↓
    public static String getUpdateTableArticleGroupSQLs ( ArticleGroup group )
    {
        // group_id appears only in the where clause; only the two message IDs change.
        return
            "update article_group set " +
                "last_msg_id    = " + group . getLastMsgID  () + "," +
                "locate_msg_id  = " + group . getLocateMsgID()  +
            " where " +
                "group_id       = " + group . getGroupID    () ;
    }
    ///////////////////////////////////////////////////// 表“article_group” ↑





    ///////////////////////////////////////////////////// 表“VideoView” ↓
    public static String getUpdateTableVideoViewSQLs ( VideoView videoView )
    {
        // Sets duration, view_date_end and last_report_time for the row whose video_id matches
        // getVideoID().
        return
                "update video_view set " +
                        "duration_mls  = " + videoView . getDurationMls   () + "," +
                        "view_date_end = " + videoView . getViewDateEnd   () + "," +
                        "last_report_time = " + videoView . getLastReportTime() +
                " where " +
                        "video_id      = " + videoView . getVideoID       () ;
    }
    ///////////////////////////////////////////////////// 表“VideoView” ↑
}
