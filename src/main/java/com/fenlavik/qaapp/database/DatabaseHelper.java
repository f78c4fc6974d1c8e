/*
 * Stores a user split across account, info and token tables, two message IDs per article group,
 * and per-video viewing records in a local SQLite database, creating all five tables in one
 * transaction on first open. Each get and put method opens the writable database, runs its
 * statements in one transaction and closes the database in finally, so nothing stays open between
 * calls. Put methods upsert: a select bound to the primary key decides between an update and an
 * insert string from the sql builders. Reads pass the first cursor row to the model's query
 * method, and get and put failures are printed and come back as null or false.
 */
package com.fenlavik.qaapp.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenlavik.qaapp.chat.article_group.base.ArticleGroup;
import com.fenlavik.qaapp.database.sql.CreateTableSQLs;
import com.fenlavik.qaapp.database.sql.DeleteTableSQLs;
import com.fenlavik.qaapp.database.sql.InsertTableSQLs;
import com.fenlavik.qaapp.database.sql.SelectTableSQLs;
import com.fenlavik.qaapp.database.sql.UpdateTableSQLs;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.video.view_handle.VideoView;

public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * The constructor does not read this constant; it opens whatever name its caller passes.
     */
    public static final String      DB_NAME               = "huida_250219.db" ;
    /**
     * SQLiteOpenHelper calls onCreate when the file has no stored version and onUpgrade when this
     * number is above the stored one; onUpgrade here runs no statements, so raising the number
     * changes no existing table.
     */
    public static final int         DB_VERSION            = 37 ;       // 数据库版本号

    /**
     * Hands everything to SQLiteOpenHelper, which opens lazily: the file is not touched until
     * getWritableDatabase is first called.
     */
    public DatabaseHelper ( Context context ,
                            String name ,
                            SQLiteDatabase.CursorFactory factory ,
                            int version )
    {
        super ( context , name , factory , version ) ;
    }

    @Override
    public void onCreate ( SQLiteDatabase db )
    {
        // The five creates commit together: if any statement throws, setTransactionSuccessful is
        // skipped and endTransaction rolls all of them back, so the schema is never half built;
        // the exception is printed, not rethrown.
        db . beginTransaction () ;
        try
        {
            // 创建表
            db . execSQL ( CreateTableSQLs . CREATE_TABLE_USER_ACCOUNT ) ;
            db . execSQL ( CreateTableSQLs . CREATE_TABLE_USER_INFO ) ;
            db . execSQL ( CreateTableSQLs . CREATE_TABLE_USER_TOKEN ) ;

            db . execSQL ( CreateTableSQLs . CREATE_TABLE_ARTICLE_GROUP ) ;

            db . execSQL ( CreateTableSQLs . CREATE_TABLE_VIDEO_VIEW ) ;

            db . setTransactionSuccessful () ;
        }
        catch ( Exception e )
        {
            e . printStackTrace () ;
        }
        finally
        {
            db . endTransaction () ;
        }
    }

    @Override
    public void onUpgrade ( SQLiteDatabase db ,
                            int oldVersion ,
                            int newVersion )
    {
    }

    ///////////////////////////////////////////////////// 表“user_account”、“user_info”、“user_token” ↓
    // 三张表中任意一张没有数据或出错时返回null
    public User getUser ( long userID )
    {
        // All three lookups run even after one misses, so the User is filled as far as the rows
        // allow and missingData then discards it. Example: ID 42 has account and info rows but no
        // token row, so the token select misses, missingData becomes true and null is returned.
        SQLiteDatabase db = getWritableDatabase () ;
        Cursor cursor ;
        // The ID is bound as text, but user_id has integer affinity, so SQLite converts the bound
        // 42 to a number before comparing.
        String [] selectionArgs = new String [] { userID + "" } ;
        User user = new User () ;
        boolean missingData = false ;

        user . setUserID ( userID ) ;

        db . beginTransaction () ;
        try
        {
            // 账号表
            cursor = db . rawQuery ( SelectTableSQLs . getSelectTableUserAccountSQLs () , selectionArgs ) ;
            // user_id is the primary key, so at most one row comes back and only the first is
            // read.
            if ( cursor . moveToFirst () )
                user . setAccount ( new User . Account () . query ( cursor ) ) ;
            else
                missingData = true ;
            cursor . close () ;


            // 信息表
            cursor = db . rawQuery ( SelectTableSQLs . getSelectTableUserInfoSQLs () , selectionArgs ) ;
            if ( cursor . moveToFirst () )
                user . setInfo ( new User . Info () . query ( cursor ) ) ;
            else
                missingData = true ;
            cursor . close () ;


            // Token表
            cursor = db . rawQuery ( SelectTableSQLs . getSelectTableUserTokenSQLs () , selectionArgs ) ;
            if ( cursor . moveToFirst () )
                user . setToken ( new User . Token () . query ( cursor ) ) ;
            else
                missingData = true ;
            cursor . close () ;


            // beginTransaction starts an exclusive transaction, so no other connection can write
            // between the three reads.
            db . setTransactionSuccessful () ;
        }
        catch ( Exception e )
        {
            e . printStackTrace () ;
            // Returning here still runs finally: the transaction, never marked successful, is
            // rolled back and the database closed.
            return null ;
        }
        finally
        {
            db . endTransaction () ;
            // Closing after every call means the next method reopens the database through
            // getWritableDatabase.
            db . close () ;
        }

        return missingData ? null : user ;
    }

    public boolean putUser ( User user )
    {
        // Each table is probed by ID, then updated if a row exists or inserted if not; any
        // exception rolls back all three writes and returns false. Example: account row present,
        // info and token rows absent gives one update and two inserts.
        SQLiteDatabase db = getWritableDatabase () ;
        Cursor cursor ;
        // The probes use getUserID(), but the built statements key on the userID held inside each
        // part, so account, info and token must carry the same ID or the probe and the write
        // address different rows.
        String [] selectionArgs = new String [] { user . getUserID () + "" } ;

        db . beginTransaction () ;
        try
        {
            // 账号表
            cursor = db . rawQuery ( SelectTableSQLs . getSelectTableUserAccountSQLs () , selectionArgs ) ;
            if ( cursor . moveToFirst () )
                db . execSQL ( UpdateTableSQLs . getUpdateTableUserAccountSQLs ( user . getAccount () ) ) ;
            else
                db . execSQL ( InsertTableSQLs . getInsertTableUserAccountSQLs ( user . getAccount () ) ) ;
            cursor . close () ;


            // 信息表
            cursor = db . rawQuery ( SelectTableSQLs . getSelectTableUserInfoSQLs () , selectionArgs ) ;
            if ( cursor . moveToFirst () )
                db . execSQL ( UpdateTableSQLs . getUpdateTableUserInfoSQLs ( user . getInfo () ) ) ;
            else
                db . execSQL ( InsertTableSQLs . getInsertTableUserInfoSQLs ( user . getInfo () ) ) ;
            cursor . close () ;


            // Token表
            cursor = db . rawQuery ( SelectTableSQLs . getSelectTableUserTokenSQLs () , selectionArgs ) ;
            if ( cursor . moveToFirst () )
                db . execSQL ( UpdateTableSQLs . getUpdateTableUserTokenSQLs ( user . getToken () ) ) ;
            else
                db . execSQL ( InsertTableSQLs . getInsertTableUserTokenSQLs ( user . getToken () ) ) ;
            cursor . close () ;


            db . setTransactionSuccessful () ;
        }
        catch ( Exception e )
        {
            e . printStackTrace () ;
            return false ;
        }
        finally
        {
            db . endTransaction () ;
            db . close () ;
        }

        return true ;
    }


    /**
     * Writes only the token table, keyed by token.userID, leaving account and info rows untouched;
     * a token for an ID with no other rows is still inserted.
     */
    public boolean putToken ( User . Token token )
    {
        SQLiteDatabase db = getWritableDatabase () ;
        Cursor cursor ;
        String [] selectionArgs = new String [] { token . userID + "" } ;

        db . beginTransaction () ;
        try
        {
            cursor = db . rawQuery ( SelectTableSQLs . getSelectTableUserTokenSQLs () , selectionArgs ) ;
            if ( cursor . moveToFirst () )
                db . execSQL ( UpdateTableSQLs . getUpdateTableUserTokenSQLs ( token ) ) ;
            else
                db . execSQL ( InsertTableSQLs . getInsertTableUserTokenSQLs ( token ) ) ;
            cursor . close () ;

            db . setTransactionSuccessful () ;
        }
        catch ( Exception e )
        {
            e . printStackTrace () ;
            return false ;
        }
        finally
        {
            db . endTransaction () ;
            db . close () ;
        }

        return true ;
    }
    ///////////////////////////////////////////////////// 表“user_account”、“user_info”、“user_token” ↑

    ///////////////////////////////////////////////////// 表“article_group” ↓
    public ArticleGroup getArticleGroup ( long groupID )
    {
        // Null comes back both when no row exists and when the query fails, so callers cannot tell
        // the two apart.
        SQLiteDatabase db = getWritableDatabase () ;
        Cursor cursor ;
        String [] selectionArgs = new String [] { ( groupID + "" ) } ;
        ArticleGroup group = null ;
        boolean hasNoData = true ;

        db . beginTransaction () ;
        try
        {
            cursor = db . rawQuery ( SelectTableSQLs . getSelectTableArticleGroupSQLs () , selectionArgs ) ;
            if ( cursor . moveToFirst () )
            {
                // query reads the current cursor row into the new group and returns it.
                group = new ArticleGroup () . query ( cursor ) ;
                hasNoData = false ;
            }
            cursor . close () ;

            db . setTransactionSuccessful () ;
        }
        catch ( Exception e )
        {
            e . printStackTrace () ;
            return null ;
        }
        finally
        {
            db . endTransaction () ;
            db . close () ;
        }

        return hasNoData ? null : group ;
    }

    public boolean putArticleGroup ( ArticleGroup group )
    {
        // Same probe-then-write upsert as putUser, for one row keyed by getGroupID().
        SQLiteDatabase db = getWritableDatabase () ;
        Cursor cursor ;
        String [] selectionArgs = new String [] { ( group . getGroupID () + "" ) } ;

        db . beginTransaction () ;
        try
        {
            cursor = db . rawQuery ( SelectTableSQLs . getSelectTableArticleGroupSQLs () , selectionArgs ) ;
            if ( cursor . moveToFirst () )
                db . execSQL ( UpdateTableSQLs . getUpdateTableArticleGroupSQLs ( group ) ) ;
            else
                db . execSQL ( InsertTableSQLs . getInsertTableArticleGroupSQLs ( group ) ) ;
            cursor . close () ;

            db . setTransactionSuccessful () ;
        }
        catch ( Exception e )
        {
            e . printStackTrace () ;
            return false ;
        }
        finally
        {
            db . endTransaction () ;
            db . close () ;
        }

        return true ;
    }
    ///////////////////////////////////////////////////// 表“article_group” ↑


    ///////////////////////////////////////////////////// 表“VideoView” ↓
    public VideoView getVideoView ( long videoID )
    {
        // Mirrors getArticleGroup: null for a missing row or a failed query.
        SQLiteDatabase db = getWritableDatabase () ;
        Cursor cursor ;
        String [] selectionArgs = new String [] { ( videoID + "" ) } ;
        VideoView videoView = null ;
        boolean hasNoData = true ;

        db . beginTransaction () ;
        try
        {
            cursor = db . rawQuery ( SelectTableSQLs . getSelectTableVideoViewSQLs () , selectionArgs ) ;
            if ( cursor . moveToFirst () )
            {
                videoView = new VideoView () . query ( cursor ) ;
                hasNoData = false ;
            }
            cursor . close () ;

            db . setTransactionSuccessful () ;
        }
        catch ( Exception e )
        {
            e . printStackTrace () ;
            return null ;
        }
        finally
        {
            db . endTransaction () ;
            db . close () ;
        }

        return hasNoData ? null : videoView ;
    }

    public boolean putVideoView ( VideoView videoView )
    {
        // Probes by getVideoID(), then updates the three other columns or inserts all four.
        SQLiteDatabase db = getWritableDatabase () ;
        Cursor cursor ;
        String [] selectionArgs = new String [] { ( videoView . getVideoID () + "" ) } ;

        db . beginTransaction () ;
        try
        {
            cursor = db . rawQuery ( SelectTableSQLs . getSelectTableVideoViewSQLs () , selectionArgs ) ;
            if ( cursor . moveToFirst () )
                db . execSQL ( UpdateTableSQLs . getUpdateTableVideoViewSQLs ( videoView ) ) ;
            else
                db . execSQL ( InsertTableSQLs . getInsertTableVideoViewSQLs ( videoView ) ) ;
            cursor . close () ;

            db . setTransactionSuccessful () ;
        }
        catch ( Exception e )
        {
            e . printStackTrace () ;
            return false ;
        }
        finally
        {
            db . endTransaction () ;
            db . close () ;
        }

        return true ;
    }

    // 删除 view_date_end 早于给定值的记录
    public boolean deleteVideoViews ( long viewDateEnd )
    {
        // The cutoff is passed as a bind argument to execSQL. The comparison is strict: with a
        // cutoff of 1000 a row ending at 999 is deleted and one ending at 1000 is kept; rows
        // holding -1 are deleted for any cutoff above -1.
        SQLiteDatabase db = getWritableDatabase () ;

        db . beginTransaction () ;
        try
        {
            db . execSQL ( DeleteTableSQLs . getDeleteTableVideoViewSQLs () , new String [] { viewDateEnd + "" } ) ;

            db . setTransactionSuccessful () ;
        }
        catch ( Exception e )
        {
            e . printStackTrace () ;
        }
        finally
        {
            db . endTransaction () ;
            db . close () ;
        }

        return false ;
    }
    ///////////////////////////////////////////////////// 表“VideoView” ↑
}
