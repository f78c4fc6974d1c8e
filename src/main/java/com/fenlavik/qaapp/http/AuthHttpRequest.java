/*
 * Wraps HttpRequest for calls that need a user's bearer token, with one retry after a token
 * refresh. The setters only store values. execute sends an authorized request, and if it fails
 * with code 403 or 10004 it asks OAuth2Provider for a new token. The new token is saved in the
 * database and the same URL and parameters are sent again with the caller's callback. Other
 * errors, and a failed refresh, go straight to the caller's onError.
 */
package com.fenlavik.qaapp.http;

import androidx.annotation.NonNull;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.database.DatabaseHelper;
import com.fenlavik.qaapp.user.base.OAuth2Provider;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;

import org.json.JSONObject;

public class AuthHttpRequest {

    private final OAuth2Provider mOAuth2Provider;
    private IActivity mActivity;
    private boolean mInMainThread;
    private User mUser;
    private String mUrl;
    /**
     * Already holds the user_id pair if a user was set before params was called; the retry reuses
     * it unchanged.
     */
    private Object[] mParams;
    private IHttpCallBack mCallBack;

    public AuthHttpRequest(IActivity activity) {
        mOAuth2Provider = OAuth2Provider.getInstance();
        mInMainThread = true;
        mActivity = activity;
        mUser = null;
        mUrl = "";
        mParams = new Object[0];
        mCallBack = null;
    }

    public AuthHttpRequest inMainThread(boolean inMainThread) {
        this.mInMainThread = inMainThread;
        return this;
    }

    public AuthHttpRequest addUser(@NonNull User user) {
        this.mUser = user;
        return this;
    }

    public AuthHttpRequest addDefaultUser() {
        this.mUser = UserProvider.getInstance().getSelfUser();
        return this;
    }

    public AuthHttpRequest url(@NonNull String url) {
        mUrl = url;
        return this;
    }

    /**
     * Call addUser or addDefaultUser first: the user_id pair is added only if a user is set at
     * this moment. With a user, params("q", 5) gives ["user_id", id, "q", 5]; without one, the
     * pairs are copied as given.
     */
    public AuthHttpRequest params(@NonNull  Object... params) {
        if (mUser != null) {
            mParams = new Object[params.length + 2];
            mParams[0] = "user_id";
            mParams[1] = mUser.getUserID();
            System.arraycopy(params, 0, mParams, 2, params.length);
        } else {
            mParams = new Object[params.length];
            System.arraycopy(params, 0, mParams, 0, params.length);
        }
        return this;
    }

    public AuthHttpRequest callback(@NonNull IHttpCallBack callBack) {
        mCallBack = callBack;
        return this;
    }

    /**
     * A user must be set, because the token is read from mUser. The inner HttpRequest reports
     * every error to ErrorHandler before this callback sees it, so a 403 is logged and shown even
     * when a refresh follows.
     */
    public void execute() {
        new HttpRequest(mActivity)
                .inMainThread(mInMainThread)
                .url(mUrl).params(mParams)
                .requireAuth(true)
                .accessToken(mUser.getToken().accessToken)
                .callback(new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) throws Exception {
                        if (mCallBack != null) {
                            mCallBack.onSuccess(data);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        if (errCode == 403 || errCode == 10004) {
                            // token is not valid
                            mOAuth2Provider.getOrRefreshAuthToken(mActivity, mUser.getAccount(), mUser.getToken(), new IHttpCallBack() {
                                @Override
                                public void onSuccess(JSONObject data) throws Exception {
                                    // save new token into database
                                    User.Token newToken = new User.Token().deserialize(data.getJSONObject("oauth2_token"));
                                    // The user id is copied onto the new token before it replaces
                                    // the user's token and is stored.
                                    newToken.userID = mUser.getUserID();
                                    mUser.setToken(newToken);
                                    DatabaseHelper helper = new DatabaseHelper(mActivity, "huida_250219.db", null, 37);
                                    helper.putToken(newToken);

                                    // retry
                                    new HttpRequest(mActivity)
                                            .inMainThread(mInMainThread)
                                            .url(mUrl).params(mParams)
                                            .requireAuth(true)
                                            .accessToken(mUser.getToken().accessToken)
                                            .callback(mCallBack)
                                            .execute();
                                }

                                @Override
                                public void onError(int errCode, String errMsg) {
                                    if (mCallBack != null) {
                                        mCallBack.onError(errCode, errMsg);
                                    }
                                }
                            });
                        } else {
                            if (mCallBack != null) {
                                mCallBack.onError(errCode, errMsg);
                            }
                        }
                    }
                }).execute();
    }

}
