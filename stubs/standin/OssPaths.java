package standin;

import org.json.JSONObject;

import standin.BackendServer.Req;

/** Path of OssProvider: /oss/sts hands out temporary storage credentials (see OssServer). */
final class OssPaths {

    private OssPaths() {
    }

    static void register(BackendServer s) {
        OssPaths p = new OssPaths();
        s.auth("/oss/sts", p::sts);
    }

    /**
     * access_key_id, access_key_secret, security_token and last_refresh_time (epoch ms, the app
     * refetches 30 minutes after it), plus expiration and bucket. Any OssServer accepts them.
     */
    private JSONObject sts(Req r) {
        return OssServer.issueSts(r.user.id);
    }
}
