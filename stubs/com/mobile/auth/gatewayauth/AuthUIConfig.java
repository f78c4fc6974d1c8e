// Stand-in for the Aliyun number authentication SDK (com.mobile.auth.gatewayauth), not the SDK
// itself. The stand-in never shows an auth page, so the settings are only kept.
package com.mobile.auth.gatewayauth;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The look of the one-tap login page: every setter of the Builder stores its value under the
 * setter's name without "set" (e.g. "navText").
 */
public class AuthUIConfig {

    private final Map<String, Object> mSettings;

    private AuthUIConfig(Map<String, Object> settings) {
        mSettings = Collections.unmodifiableMap(new LinkedHashMap<>(settings));
    }

    @Override
    public String toString() {
        return "AuthUIConfig" + mSettings.keySet();
    }

    public static class Builder {

        private final Map<String, Object> mSettings = new LinkedHashMap<>();

        private Builder put(String name, Object value) {
            mSettings.put(name, value);
            return this;
        }

        public Builder setAuthPageActIn(String enterAnim, String exitAnim) {
            return put("authPageActIn", new Object[]{enterAnim, exitAnim});
        }

        public Builder setScreenOrientation(int orientation) {
            return put("screenOrientation", orientation);
        }

        public Builder setNavColor(int color) {
            return put("navColor", color);
        }

        public Builder setNavTextColor(int color) {
            return put("navTextColor", color);
        }

        public Builder setNavTextSize(int size) {
            return put("navTextSize", size);
        }

        public Builder setNavText(String text) {
            return put("navText", text);
        }

        public Builder setNavReturnImgPath(String path) {
            return put("navReturnImgPath", path);
        }

        public Builder setNavReturnImgWidth(int width) {
            return put("navReturnImgWidth", width);
        }

        public Builder setNavReturnImgHeight(int height) {
            return put("navReturnImgHeight", height);
        }

        public Builder setStatusBarHidden(boolean hidden) {
            return put("statusBarHidden", hidden);
        }

        public Builder setStatusBarUIFlag(int flag) {
            return put("statusBarUIFlag", flag);
        }

        public Builder setStatusBarColor(int color) {
            return put("statusBarColor", color);
        }

        public Builder setLightColor(boolean light) {
            return put("lightColor", light);
        }

        public Builder setWebNavColor(int color) {
            return put("webNavColor", color);
        }

        public Builder setWebNavReturnImgPath(String path) {
            return put("webNavReturnImgPath", path);
        }

        public Builder setWebNavTextColor(int color) {
            return put("webNavTextColor", color);
        }

        public Builder setWebNavTextSize(int size) {
            return put("webNavTextSize", size);
        }

        public Builder setWebViewStatusBarColor(int color) {
            return put("webViewStatusBarColor", color);
        }

        public Builder setLogoImgPath(String path) {
            return put("logoImgPath", path);
        }

        public Builder setLogoWidth(int width) {
            return put("logoWidth", width);
        }

        public Builder setLogoHeight(int height) {
            return put("logoHeight", height);
        }

        public Builder setLogoOffsetY(int offsetY) {
            return put("logoOffsetY", offsetY);
        }

        public Builder setSloganTextColor(int color) {
            return put("sloganTextColor", color);
        }

        public Builder setSloganTextSize(int size) {
            return put("sloganTextSize", size);
        }

        public Builder setSloganOffsetY(int offsetY) {
            return put("sloganOffsetY", offsetY);
        }

        public Builder setLogBtnHeight(int height) {
            return put("logBtnHeight", height);
        }

        public Builder setLogBtnTextSize(int size) {
            return put("logBtnTextSize", size);
        }

        public Builder setLogBtnText(String text) {
            return put("logBtnText", text);
        }

        public Builder setLogBtnTextColor(int color) {
            return put("logBtnTextColor", color);
        }

        public Builder setLogBtnBackgroundPath(String path) {
            return put("logBtnBackgroundPath", path);
        }

        public Builder setNumberSize(int size) {
            return put("numberSize", size);
        }

        public Builder setNumberColor(int color) {
            return put("numberColor", color);
        }

        public Builder setSwitchAccTextColor(int color) {
            return put("switchAccTextColor", color);
        }

        public Builder setSwitchAccTextSize(int size) {
            return put("switchAccTextSize", size);
        }

        public Builder setSwitchAccText(String text) {
            return put("switchAccText", text);
        }

        public Builder setAppPrivacyOne(String name, String url) {
            return put("appPrivacyOne", new Object[]{name, url});
        }

        public Builder setAppPrivacyTwo(String name, String url) {
            return put("appPrivacyTwo", new Object[]{name, url});
        }

        public Builder setAppPrivacyColor(int baseColor, int protocolColor) {
            return put("appPrivacyColor", new Object[]{baseColor, protocolColor});
        }

        public Builder setPrivacyTextSize(int size) {
            return put("privacyTextSize", size);
        }

        public Builder setPrivacyState(boolean checked) {
            return put("privacyState", checked);
        }

        public Builder setProtocolGravity(int gravity) {
            return put("protocolGravity", gravity);
        }

        public Builder setCheckboxHidden(boolean hidden) {
            return put("checkboxHidden", hidden);
        }

        public Builder setCheckBoxWidth(int width) {
            return put("checkBoxWidth", width);
        }

        public Builder setCheckBoxHeight(int height) {
            return put("checkBoxHeight", height);
        }

        public Builder setCheckedImgPath(String path) {
            return put("checkedImgPath", path);
        }

        public Builder setUncheckedImgPath(String path) {
            return put("uncheckedImgPath", path);
        }

        public Builder setLogBtnToastHidden(boolean hidden) {
            return put("logBtnToastHidden", hidden);
        }

        public Builder setVendorPrivacyPrefix(String prefix) {
            return put("vendorPrivacyPrefix", prefix);
        }

        public Builder setVendorPrivacySuffix(String suffix) {
            return put("vendorPrivacySuffix", suffix);
        }

        public Builder setProtocolLayoutGravity(int gravity) {
            return put("protocolLayoutGravity", gravity);
        }

        public Builder setPageBackgroundPath(String path) {
            return put("pageBackgroundPath", path);
        }

        /**
         * create() only copies the recorded values into a map that cannot be modified, and later
         * setter calls on this Builder do not reach it. The SDK's AuthUIConfig styles the one-tap
         * login page, but in this stub nothing reads the values back. toString gives only the
         * setting names, in the order they were first set, and never their values.
         */
        public AuthUIConfig create() {
            return new AuthUIConfig(mSettings);
        }
    }
}
