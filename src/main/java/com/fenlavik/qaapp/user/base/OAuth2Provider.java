/*
 * A stateless singleton sends the two OAuth2 token requests through HttpRequest and passes each
 * response to the caller's IHttpCallBack. getOrRefreshAuthToken chooses between them. With no
 * token or an expired access token it asks for a new one with the user ID and password. Otherwise
 * it refreshes with the stored refresh token.
 */
package com.fenlavik.qaapp.user.base;

import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.http.HttpRequest;
import com.fenlavik.qaapp.http.IHttpCallBack;

public class OAuth2Provider {
    private static OAuth2Provider oAuth2Provider;

    public static OAuth2Provider getInstance() {
        if (oAuth2Provider == null) {
            synchronized (OAuth2Provider.class) {
                if (oAuth2Provider == null) {
                    oAuth2Provider = new OAuth2Provider();
                }
            }
        }
        return oAuth2Provider;
    }

    /**
     * The choice rests only on the access token's expiry. A token that has not expired yet,
     * including one inside Token.requireGetOrRefresh's five-minute window, takes the refresh
     * branch. account is dereferenced in both branches.
     */
    public void getOrRefreshAuthToken(IActivity activity, User.Account account, User.Token accessToken, IHttpCallBack callBack) {
        if (accessToken == null || accessToken.isExpired()) { // 首次登录或访问令牌过期
            getAccessToken(activity, account.userID, account.pwd, callBack); // 获取访问令牌
        } else {
            refreshToken(activity, account.userID, accessToken.refreshToken, callBack); // 刷新访问令牌
        }
    }

    public void getAccessToken(IActivity activity, long userID, String pwd, IHttpCallBack callBack) {
        // The params arguments alternate key and value, and execute sends the request with the
        // callback attached.
        new HttpRequest(activity)
                .url("/auth/get_access_token")
                .params("user_id", userID,
                        "pwd", pwd)
                .callback(callBack)
                .execute();
    }

    public void refreshToken(IActivity activity, long userID, String refreshToken, IHttpCallBack callBack) {
        // Sends the user ID with the refresh token string, with no check on
        // refreshTokenExpiration.
        new HttpRequest(activity)
                .url("/auth/refresh_token")
                .params("user_id", userID,
                        "refresh_token", refreshToken)
                .callback(callBack)
                .execute();
    }

}
