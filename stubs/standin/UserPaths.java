package standin;

import org.json.JSONObject;

import java.util.regex.Pattern;

import standin.BackendServer.Req;
import standin.State.UserRec;

import static standin.BackendServer.fail;
import static standin.BackendServer.obj;

/** Paths of UserProvider (/user/...) and OAuth2Provider (/auth/...). */
final class UserPaths {
    private static final Pattern PHONE = Pattern.compile("1[0-9]{10}");

    private final State st;

    private UserPaths(State st) {
        this.st = st;
    }

    static void register(BackendServer s) {
        UserPaths p = new UserPaths(s.state);
        s.open("/auth/get_access_token", p::getAccessToken);
        s.open("/auth/refresh_token", p::refreshToken);
        s.open("/user/login_by_uuid", p::loginByUuid);
        s.open("/user/launch_app", p::launchApp);
        s.open("/user/get_number_auth_secret", p::getNumberAuthSecret);
        s.auth("/user/request_sms_code", p::requestSmsCode);
        s.auth("/user/login_by_token", p::loginByToken);
        s.auth("/user/login_by_sms", p::loginBySms);
        s.auth("/user/login_by_password", p::loginByPassword);
        s.auth("/user/modify_password", p::modifyPassword);
        s.auth("/user/bind_phone", p::bindPhone);
        s.auth("/user/log_out", p::logOut);
        s.auth("/user/refresh_self_info", p::refreshSelfInfo);
        s.auth("/user/check_admin_auth", p::checkAdminAuth);
        s.auth("/user/load_certificate_info", p::loadCertificateInfo);
        s.auth("/user/get_cloud_face_sdk_params", p::getCloudFaceSdkParams);
        s.auth("/user/certificate", p::certificate);
        s.auth("/user/record_push_register_id", p::recordPushRegisterId);
    }

    // ---- OAuth2Provider ----

    /** user_id + pwd (the account's pwd as login answers carry it) -> a new token pair. */
    private JSONObject getAccessToken(Req r) throws Exception {
        UserRec u = st.userOrFail(r.lng("user_id"));
        if (!r.str("pwd").equals(u.account.optString("pwd"))) throw fail(BackendServer.ERR_AUTH, "账号密码错误");
        return obj("oauth2_token", st.issueToken(u));
    }

    /** user_id + refresh_token -> a new access token under the same refresh token. */
    private JSONObject refreshToken(Req r) throws Exception {
        String refresh = r.str("refresh_token");
        UserRec u = st.checkRefresh(refresh, r.lng("user_id"));
        return obj("oauth2_token", st.issueAccess(u, refresh));
    }

    // ---- start ----

    /** What the app loads at start: configs (AppConfigs), values (AppValues), version. */
    private JSONObject appInfo(Req r) throws Exception {
        return obj("configs", State.copy(st.section("configs")), "values", st.appValues(r.baseUrl()),
                "version", st.versionFor(r.integer("version_code", -1)));
    }

    /**
     * A known uuid answers without "user" (the app keeps its stored user), unless create_account
     * asks for the account; an unknown uuid gets a new guest account. A "user" always carries a
     * fresh token, because the app replaces its stored user (and token) with it.
     */
    private JSONObject loginByUuid(Req r) throws Exception {
        String uuid = r.str("uuid");
        if (uuid.isEmpty()) throw fail(BackendServer.ERR_PARAM, "uuid为空");
        JSONObject res = appInfo(r);
        UserRec u = st.userByUuid(uuid);
        if (u == null || r.bool("create_account", false)) {
            if (u == null) u = st.createUser(uuid);
            res.put("user", st.userJson(u, true));
        }
        res.put("associate_tabs", u.interestTabs.isEmpty());
        return res;
    }

    private JSONObject launchApp(Req r) throws Exception {
        return appInfo(r);
    }

    /** Called signed in (Bearer) or at start with a plain user_id. */
    private JSONObject getNumberAuthSecret(Req r) {
        UserRec u = r.bearer.isEmpty() ? st.userOrFail(r.lng("user_id"))
                : st.checkToken(r.bearer, r.lng("user_id", -1));
        return obj("secret_key", u.numberAuthSecret);
    }

    // ---- sign-in ----

    private String phone(Req r) {
        String phone = r.str("phone");
        if (!PHONE.matcher(phone).matches()) throw fail(BackendServer.ERR_PARAM, "手机号格式不正确");
        return phone;
    }

    private void checkSms(Req r, String phone) {
        if (!st.useSmsCode(phone, r.str("sms_code"))) throw fail(BackendServer.ERR_SMS, "验证码错误或已过期");
    }

    /** Makes a 6-digit code for the phone; there is no SMS gateway, the code goes to the log. */
    private JSONObject requestSmsCode(Req r) {
        String phone = phone(r);
        st.newSmsCode(phone);
        return obj("phone", phone, "expire_seconds", st.smsLifetimeMs / 1000);
    }

    /**
     * The phone's account signs in; a phone seen for the first time is bound to the calling guest
     * account (or to a new account when the caller is already signed in with another phone).
     */
    private JSONObject signInPhone(UserRec current, String phone) throws Exception {
        long number = Long.parseLong(phone);
        UserRec u = st.userByPhone(number);
        if (u == null) {
            u = current.logged() ? st.createUser(st.randomHex(16)) : current;
            u.account.put("phone", number);
            u.account.put("account_name", phone.substring(0, 3) + "****" + phone.substring(7));
        }
        u.account.put("logged", true);
        return obj("user", st.userJson(u, true));
    }

    /** token = "<phone>:" + sha256(secret_key + ":" + phone), see BackendServer.numberAuthToken. */
    private JSONObject loginByToken(Req r) throws Exception {
        String token = r.str("token");
        int colon = token.indexOf(':');
        String phone = colon > 0 ? token.substring(0, colon) : "";
        if (!PHONE.matcher(phone).matches()
                || !token.equals(BackendServer.numberAuthToken(r.user.numberAuthSecret, phone))) {
            throw fail(BackendServer.ERR_NUMBER_AUTH, "本机号码认证失败");
        }
        return signInPhone(r.user, phone);
    }

    private JSONObject loginBySms(Req r) throws Exception {
        String phone = phone(r);
        checkSms(r, phone);
        return signInPhone(r.user, phone);
    }

    private JSONObject loginByPassword(Req r) throws Exception {
        UserRec u = st.userByPhone(Long.parseLong(phone(r)));
        if (u == null) throw fail(BackendServer.ERR_PHONE_UNKNOWN, "该手机号尚未注册");
        if (!r.str("pwd").equals(u.account.optString("pwd"))) throw fail(BackendServer.ERR_PASSWORD, "手机号或密码错误");
        u.account.put("logged", true);
        return obj("user", st.userJson(u, true));
    }

    /** pwd is SHA-256 of the password as the app sends it; the phone must be the account's. */
    private JSONObject modifyPassword(Req r) throws Exception {
        String phone = phone(r);
        if (r.user.phone() != Long.parseLong(phone)) throw fail(BackendServer.ERR_PHONE_MISMATCH, "手机号与当前账号不符");
        String pwd = r.str("pwd");
        if (pwd.isEmpty()) throw fail(BackendServer.ERR_PARAM, "密码为空");
        checkSms(r, phone);
        r.user.account.put("pwd", pwd);
        return obj("user", st.userJson(r.user, false));
    }

    private JSONObject bindPhone(Req r) throws Exception {
        String phone = phone(r);
        UserRec other = st.userByPhone(Long.parseLong(phone));
        if (other != null && other != r.user) throw fail(BackendServer.ERR_PHONE_TAKEN, "该手机号已绑定其他账号");
        checkSms(r, phone);
        r.user.account.put("phone", Long.parseLong(phone));
        r.user.account.put("logged", true);
        return obj("user", st.userJson(r.user, false));
    }

    /**
     * Ends every session of the account and unties it from the device uuid, so the next start
     * (login_by_uuid with that uuid) gets a guest account again.
     */
    private JSONObject logOut(Req r) throws Exception {
        st.revokeTokens(r.user.id);
        r.user.account.put("uuid", st.randomHex(16));
        return obj("user_id", r.user.id, "logged_out", true);
    }

    // ---- self ----

    private JSONObject refreshSelfInfo(Req r) throws Exception {
        return obj("user", st.userJson(r.user, false));
    }

    private JSONObject checkAdminAuth(Req r) {
        return obj("has_admin_auth", r.user.admin);
    }

    /** register_id + brand ("xiaomi", "vivo", "huawei") of the device's push channel. */
    private JSONObject recordPushRegisterId(Req r) {
        r.user.pushRegisterId = r.str("register_id");
        r.user.pushBrand = r.str("brand", "");
        return obj("register_id", r.user.pushRegisterId, "brand", r.user.pushBrand);
    }

    // ---- real-name certification ----

    private JSONObject loadCertificateInfo(Req r) {
        return obj("real_name", r.user.realName, "id_card", r.user.idCard, "certified", !r.user.realName.isEmpty());
    }

    private void checkIdentity(Req r, String name, String idCard) {
        if (name.trim().isEmpty()) throw fail(BackendServer.ERR_PARAM, "真实姓名不能为空");
        if (!State.validIdCard(idCard)) throw fail(BackendServer.ERR_ID_CARD, "身份证号码无效");
        if (!r.user.realName.isEmpty() && !(r.user.realName.equals(name) && r.user.idCard.equalsIgnoreCase(idCard))) {
            throw fail(BackendServer.ERR_CERT_MISMATCH, "与已认证的实名信息不符");
        }
    }

    /** Opens a face-verification order for this name and ID; certificate closes it. */
    private JSONObject getCloudFaceSdkParams(Req r) throws Exception {
        String name = r.str("real_name"), idCard = r.str("id_card");
        checkIdentity(r, name, idCard);
        JSONObject face = st.section("face_sdk");
        String appId = face.optString("wb_app_id"), version = face.optString("version", "1.0.0");
        String orderNo = "face" + System.currentTimeMillis() + st.randomHex(4);
        String faceId = st.randomHex(16), nonce = st.randomHex(16), userId = String.valueOf(r.user.id);
        st.faceOrders.put(orderNo, obj("user_id", r.user.id, "real_name", name, "id_card", idCard,
                "face_id", faceId));
        String sign = State.digest("SHA-1", appId + orderNo + faceId + nonce + userId + version).toUpperCase();
        return obj("wb_app_id", appId, "key_licence", face.optString("key_licence"), "version", version,
                "user_id", userId, "face_id", faceId, "order_no", orderNo, "nonce", nonce, "sign", sign);
    }

    private JSONObject certificate(Req r) throws Exception {
        String name = r.str("real_name"), idCard = r.str("id_card");
        checkIdentity(r, name, idCard);
        String found = null;
        for (String orderNo : st.faceOrders.keySet()) {
            JSONObject o = st.faceOrders.get(orderNo);
            if (o.optLong("user_id") == r.user.id && name.equals(o.optString("real_name"))
                    && idCard.equalsIgnoreCase(o.optString("id_card"))) found = orderNo;
        }
        if (found == null) throw fail(BackendServer.ERR_NO_FACE_VERIFY, "请先完成人脸核身");
        st.faceOrders.remove(found);
        r.user.realName = name;
        r.user.idCard = idCard.toUpperCase();
        return obj("user", st.userJson(r.user, false), "real_name", name, "id_card", r.user.idCard);
    }
}
