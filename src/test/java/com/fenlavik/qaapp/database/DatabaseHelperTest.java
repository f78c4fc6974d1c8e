/*
 * Checks that DatabaseHelper stores a deserialized User with its account, info and token fields,
 * reads it back by id, and replaces the token when the same user is stored again.
 */
package com.fenlavik.qaapp.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenlavik.qaapp.user.base.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login job keeps the signed-in user with its token in the app's database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Each call builds a fresh helper on the same database name, so every read comes from stored
     * data rather than from an object kept in memory.
     */
    private DatabaseHelper open() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication(),
                DatabaseHelper.DB_NAME, null, DatabaseHelper.DB_VERSION);
    }

    @Test
    public void userWithTokenIsStoredAndReadBack() throws Exception {
        User user = new User().deserialize(new JSONObject()
                .put("user_id", 42)
                .put("account", new JSONObject().put("account_name", "u42").put("phone", 13800000042L).put("logged", true))
                .put("info", new JSONObject().put("nickname", "小明").put("payment_balance", 300))
                .put("oauth2_token", new JSONObject().put("access_token", "at-1").put("access_token_expiration", 5000L)
                        .put("refresh_token", "rt-1").put("refresh_token_expiration", 9000L)));

        // The id is absent at first, so the later read proves that putUser wrote it.
        assertNull(open().getUser(42));
        open().putUser(user);
        User read = open().getUser(42);

        assertNotNull(read);
        assertEquals("u42", read.getAccount().accountName);
        assertEquals("小明", read.getInfo().nickname);
        assertEquals(300, read.getInfo().paymentBalance);
        assertEquals("at-1", read.getToken().accessToken);
        assertEquals(9000L, read.getToken().refreshTokenExpiration);

        user.getToken().accessToken = "at-2";
        // A second put with the same id overwrites the stored row, as the following read returns
        // the new access token.
        open().putUser(user);
        assertEquals("at-2", open().getUser(42).getToken().accessToken);
    }
}
