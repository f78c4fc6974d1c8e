/*
 * Checks, starting from the Account screen, that the contact screen shows the support phone, mail
 * and handle. It also checks that the contract terms and privacy policy screens each load a page
 * whose body holds the expected title. The page helper reads the WebView's last loaded URL through
 * Robolectric's shadow and asserts it is the server's /pages/ path for the given name. It then
 * fetches that URL itself and decodes the body as UTF-8.
 */
package com.fenlavik.qaapp.platform_admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.privacy.ContractTermsActivity;
import com.fenlavik.qaapp.privacy.PrivacyPolicyActivity;
import com.fenlavik.qaapp.user.account.AccountActivity;
import com.fenlavik.qaapp.user.account.AccountJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    // Job 47: contact support and the two legal pages, from the Account screen.
    @Test
    public void contactAndLegalPages() throws Exception {
        AccountActivity account = AccountJobsTest.openAccount(AppHost.launch());
        AppHost.click(account.findViewById(R.id.contact_vi));
        ContactActivity contact = AppHost.next(ContactActivity.class);
        AppHost.await("contact shown", () -> AppHost.visibleTexts(contact.getWindow().getDecorView())
                .containsAll(List.of("400-800-0000", "support@qaapp.example", "qaapp_kefu")));

        // The clicks go to the account screen this test still holds, without first going back from
        // the screen just opened.
        AppHost.click(account.findViewById(R.id.contract_terms_vi));
        assertTrue(page(AppHost.next(ContractTermsActivity.class), "contract_terms").contains("用户服务协议"));
        AppHost.click(account.findViewById(R.id.privacy_policy_vi));
        assertTrue(page(AppHost.next(PrivacyPolicyActivity.class), "privacy_policy").contains("隐私政策"));
    }

    /** The page the screen's WebView loads: the server's address for it, and what it serves there. */
    private static String page(Activity screen, String name) throws Exception {
        String url = shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(AppHost.server.url() + "/pages/" + name, url);
        // The shadow only reports the URL, so the body is fetched here to check what the server
        // really serves at that path.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
