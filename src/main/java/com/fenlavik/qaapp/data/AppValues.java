/*
 * Holds app-wide values with built-in defaults: two policy page URLs, a share URL and three
 * integers. load can override them from a JSON object on the singleton that getInstance creates
 * lazily under a class lock.
 */
package com.fenlavik.qaapp.data;

import org.json.JSONObject;

// 应用硬编码数据
public class AppValues {
    private static AppValues appValues;

    public static AppValues getInstance() {
        if (appValues == null) {
            synchronized (AppValues.class) {
                if (appValues == null) {
                    appValues = new AppValues();
                }
            }
        }

        return appValues;
    }

    private String mContractTermsUrl;
    private String mPrivacyPolicyUrl;
    private String mExpertListShareUrl;
    private int mReportRequiredTime;
    private int mPrizeRequiredTime;
    private int mMuteDays;

    public AppValues() {
        // These defaults apply until load runs, and afterward for every key that load does not
        // find.
        mContractTermsUrl = "https://www.vendor.example/app/contract-terms";
        mPrivacyPolicyUrl = "https://www.vendor.example/app/privacy-policy";
        mExpertListShareUrl = "";
        mReportRequiredTime = 3;
        mPrizeRequiredTime = 60;
        mMuteDays = 1;
    }

    /**
     * Each opt call passes the current value as its fallback, so a key missing from the JSON keeps
     * the earlier value. For example, JSON without mute_days leaves 1 in place. optInt also falls
     * back when the value can't be read as a number.
     */
    public void load(JSONObject jsonObject) throws Exception {
        mContractTermsUrl = jsonObject.optString("contract_terms_url", mContractTermsUrl);
        mPrivacyPolicyUrl = jsonObject.optString("privacy_policy_url", mPrivacyPolicyUrl);
        mExpertListShareUrl = jsonObject.optString("expert_list_share_url", mExpertListShareUrl);
        mReportRequiredTime = jsonObject.optInt("report_required_time", mReportRequiredTime);
        mPrizeRequiredTime = jsonObject.optInt("prize_required_time", mPrizeRequiredTime);
        mMuteDays = jsonObject.optInt("mute_days", mMuteDays);
    }

    public String getContractTermsUrl() {
        return mContractTermsUrl;
    }

    public String getPrivacyPolicyUrl() {
        return mPrivacyPolicyUrl;
    }

    public String getExpertListShareUrl() {
        return mExpertListShareUrl;
    }

    public int getReportRequiredTime() {
        return mReportRequiredTime;
    }

    public int getPrizeRequiredTime() {
        return mPrizeRequiredTime;
    }

    public int getMuteDays() {
        return mMuteDays;
    }
}
