package standin;

import org.json.JSONObject;

import standin.BackendServer.Req;

import static standin.BackendServer.obj;

/** Paths of AdminProvider (/admin/...) and CrashHandler's crash upload. */
final class AdminPaths {
    private final State st;

    private AdminPaths(State st) {
        this.st = st;
    }

    static void register(BackendServer s) {
        AdminPaths p = new AdminPaths(s.state);
        s.auth("/admin/get_contact_info", p::getContactInfo);
        s.auth("/admin/request_delete_account", p::requestDeleteAccount);
        s.auth("/admin/report_android_activity", p::reportAndroidActivity);
        s.open("/admin/report_android_app_crash", p::reportAndroidAppCrash);
    }

    /** phone, email, weixin from the seed's "contact". */
    private JSONObject getContactInfo(Req r) {
        return State.copy(st.section("contact"));
    }

    /** Files the request once; asking again answers the first request's time. */
    private JSONObject requestDeleteAccount(Req r) {
        if (r.user.deleteRequestedAt < 0) r.user.deleteRequestedAt = System.currentTimeMillis();
        return obj("user_id", r.user.id, "request_time", r.user.deleteRequestedAt, "status", "reviewing");
    }

    /** Keeps the report (os, brand, model, version, sdk, android_apk, page, act) with its user. */
    private JSONObject reportAndroidActivity(Req r) throws Exception {
        JSONObject report = State.copy(r.params);
        report.put("user_id", r.user.id);
        report.put("time", System.currentTimeMillis());
        st.activityReports.add(report);
        return obj("report_id", st.activityReports.size());
    }

    /** Keeps the crash (crash_info, package_info, hour_stamp, system_info, device_info, log_filename). */
    private JSONObject reportAndroidAppCrash(Req r) throws Exception {
        JSONObject crash = State.copy(r.params);
        crash.put("time", System.currentTimeMillis());
        st.crashReports.add(crash);
        String info = r.str("crash_info", "");
        int at = info.indexOf("java.lang.RuntimeException");
        BackendServer.log("crash report " + r.str("log_filename", "") + ": "
                + (at < 0 ? "" : info.substring(at).split("\n", 2)[0]));
        return obj("crash_id", st.crashReports.size());
    }
}
