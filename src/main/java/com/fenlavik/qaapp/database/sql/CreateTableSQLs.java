/*
 * Holds the create statements that DatabaseHelper.onCreate runs for its five tables. Each table
 * has an integer primary key that the select, update and delete builders match on, and every
 * column is not null with a default, so a row holds a value even when a statement leaves a column
 * out. if not exists makes a repeated run a no-op instead of an error. Flags such as logged,
 * expert_suspended and video_expired are integers the builders write as 0 or 1. article_group
 * keeps two message IDs per group, and video_view keeps a duration, a view_date_end that
 * deleteVideoViews compares against, and a report time per video.
 */
package com.fenlavik.qaapp.database.sql;

/**
 * These strings are not checked against the column lists in the insert, select and update builders
 * when compiling, so a renamed column surfaces only as an SQLite error when a statement runs.
 */
public class CreateTableSQLs
{
    ///////////////////////////////////////////////////// 表“user_account”、“user_info”、“user_token” ↓
    public static final String CREATE_TABLE_USER_ACCOUNT =
        "create table if not exists user_account (" +
            "user_id          integer  not null default -1 primary key, " +
            "account_name     text     not null default '',"              +
            "phone            integer  not null default -1,"              +
            "pwd              text     not null default '',"              +
            "logged           integer  not null default 0,"               +
            "expert_id        integer  not null default -1,"              +
            "expert_suspended integer  not null default 0)" ;

    /**
     * performances is text defaulting to '[]', the counters and balances default to 0, gender and
     * current_status to -1, and video_expired to 1. The insert builder sets every one of these
     * columns, so the defaults take effect only for a column left out of a statement.
     */
    public static final String CREATE_TABLE_USER_INFO =
        "create table if not exists user_info (" +
            "user_id                  integer  not null default -1 primary key, " +
            "nickname                 text     not null default '',"              +
            "face_url                 text     not null default '',"              +
            "introduction             text     not null default '',"              +
            "gender                   integer  not null default -1,"              +
            "city                     text     not null default '',"              +
            "school                   text     not null default '',"              +
            "major                    text     not null default '',"              +
            "grade                    text     not null default '',"              +
            "performances             text     not null default '[]',"            +
            "payment_balance          integer  not null default 0,"               +
            "earning_balance          integer  not null default 0,"               +
            "total_earnings           integer  not null default 0,"               +
            "video_expired            integer  not null default 1,"               +
            "video_expire_date        text     not null default '',"              +
            "video_days_left          text     not null default '',"              +
            "video_action             text     not null default '',"              +
            "following_count          integer  not null default 0,"               +
            "follower_count           integer  not null default 0,"               +
            "received_like_count      integer  not null default 0,"               +
            "contact_count            integer  not null default 0,"               +
            "article_count            integer  not null default 0,"               +
            "article_collect_count    integer  not null default 0,"               +
            "video_count              integer  not null default 0,"               +
            "video_collect_count      integer  not null default 0,"               +
            "album_count              integer  not null default 0,"               +
            "album_subscribe_count    integer  not null default 0,"               +
            "interest_count           integer  not null default 0,"               +
            "expertise_count          integer  not null default 0,"               +
            "assistance_count         integer  not null default 0,"               +
            "material_count           integer  not null default 0,"               +
            "assistance_bought_count  integer  not null default 0,"               +
            "material_bought_count    integer  not null default 0,"               +
            "assistance_sold_count    integer  not null default 0,"               +
            "material_sold_count      integer  not null default 0,"               +
            "current_status           integer  not null default -1,"              +
            "current_status_desc      text     not null default '')" ;

    /**
     * Each token string has an integer expiration beside it; both expirations start at -1 and both
     * token strings at '' until a write supplies them.
     */
    public static final String CREATE_TABLE_USER_TOKEN =
        "create table if not exists user_token (" +
            "user_id                   integer  not null default -1 primary key, " +
            "access_token              text     not null default '',"              +
            "access_token_expiration   integer  not null default -1,"              +
            "refresh_token             text     not null default '',"              +
            "refresh_token_expiration  integer  not null default -1)" ;
    ///////////////////////////////////////////////////// 表“user_account”、“user_info”、“user_token” ↑





    ///////////////////////////////////////////////////// 表“article_group” ↓
    public static final String CREATE_TABLE_ARTICLE_GROUP =
        "create table if not exists article_group (" +
            "group_id      integer  not null default -1 primary key, " +
            "last_msg_id   integer  not null default -1,"               +
            "locate_msg_id integer  not null default -1)" ;
    ///////////////////////////////////////////////////// 表“article_group” ↑





    ///////////////////////////////////////////////////// 表“VideoView” ↓
    public static final String CREATE_TABLE_VIDEO_VIEW =
        "create table if not exists video_view (" +
            "video_id         integer  not null default -1 primary key, " +
            "duration_mls     integer  not null default 0,"               +
            "view_date_end    integer  not null default -1,"              +
            "last_report_time integer  not null default -1)" ;
    ///////////////////////////////////////////////////// 表“VideoView” ↑
}
