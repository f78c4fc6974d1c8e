/*
 * Covers the answer-expert identity, reached from the fifth tab. User 10006 opens the missing paid
 * service at price 3, meets every requirement, activates, and then switches off being recommended
 * or found. User 10004, with requirements unmet, is refused and no request is sent. ProfileSteps
 * does the taps by text, the typing and the popup confirms. Results are checked on screen, in
 * toasts and in the server's user record.
 */
package com.fenlavik.qaapp.user.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.commerce.teaching_assistance.ManageTeachingAssistanceActivity;
import com.fenlavik.qaapp.commerce.teaching_material.EditPriceActivity;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.user.ProfileSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnswerExpertTest {

    // Job 16: a user opens the missing paid service from the requirement list, activates the expert identity, then turns off being found.
    @Test
    public void becomeAndManageAnswerExpert() throws Exception {
        MainActivity main = AppHost.signIn("13800000006");
        View home = AppHost.tab(main, 4);
        ProfileSteps.tap(home, "答主身份");
        ActivateAnswerExpertActivity activate = AppHost.next(ActivateAnswerExpertActivity.class);
        View paidService = activate.findViewById(R.id.assistance_layout).findViewById(R.id.action_tv);
        // The action on the assistance row is awaited as the sign that the paid service is still
        // missing before it is tapped.
        AppHost.await("paid service missing", paidService::isShown);
        AppHost.click(paidService);
        ManageTeachingAssistanceActivity services = AppHost.next(ManageTeachingAssistanceActivity.class);
        ProfileSteps.tap(services.getWindow().getDecorView(), "开通服务");
        EditPriceActivity price = AppHost.next(EditPriceActivity.class);
        ProfileSteps.type(price.findViewById(R.id.input_edt), "3");
        AppHost.click(price.findViewById(R.id.price_confirm_rl));
        ProfileSteps.confirm();
        // Results are passed back by hand, from price to services here and from services to
        // activate below, before the server count and the hint are awaited.
        AppHost.deliverResult(price, services);
        // assistance_count reaching 1 on the server marks the service as opened.
        AppHost.await("service opened", () -> ProfileSteps.user(10006).info.optInt("assistance_count") == 1);
        AppHost.click(services.findViewById(R.id.back_iv));
        AppHost.deliverResult(services, activate);
        AppHost.await("requirements met", () -> "已完成全部任务，满足激活条件".equals(
                ProfileSteps.text(activate.getWindow().getDecorView(), R.id.hint_tv)));
        AppHost.click(activate.findViewById(R.id.activate_rl));
        ProfileSteps.confirm();
        AppHost.await("activated", activate::isFinishing);
        assertTrue(ProfileSteps.user(10006).isExpert());

        AppHost.returnTo(main);
        AppHost.await("identity shown", () -> ProfileSteps.shows(home, "管理"));
        ProfileSteps.tap(home, "答主身份");
        ManageAnswerExpertActivity manage = AppHost.next(ManageAnswerExpertActivity.class);
        Switch found = manage.findViewById(R.id.suspend_switch);
        assertTrue(found.isChecked());
        found.setPressed(true);
        AppHost.click(found);
        AppHost.await("suspended", () -> "不允许被推荐或搜索".equals(ShadowToast.getTextOfLatestToast()));
        // Switching off sets expert_suspended in the server account, and the state label shows
        // off.
        assertTrue(ProfileSteps.user(10006).account.optBoolean("expert_suspended"));
        assertEquals("关", ProfileSteps.text(manage.getWindow().getDecorView(), R.id.suspend_state_tv));
    }

    // Rule: with a requirement unmet (no experiences, fields or paid service) activation is refused and nothing is sent.
    @Test
    public void unmetRequirementRefused() throws Exception {
        MainActivity main = AppHost.signIn("13800000004");
        ProfileSteps.tap(AppHost.tab(main, 4), "答主身份");
        ActivateAnswerExpertActivity activate = AppHost.next(ActivateAnswerExpertActivity.class);
        AppHost.await("requirements unmet", () -> "请按照提示先完成任务，以满足激活条件".equals(
                ProfileSteps.text(activate.getWindow().getDecorView(), R.id.hint_tv)));
        // The activation requests are counted before the tap; an equal count afterwards shows the
        // refusal came from the screen and no request reached the server.
        int sent = AppHost.server.hits("/user/activate_answer_expert");
        AppHost.click(activate.findViewById(R.id.activate_rl));
        assertEquals("激活条件未全部满足，请检查并完成相应任务", ShadowToast.getTextOfLatestToast());
        assertFalse(activate.isFinishing());
        assertEquals(sent, AppHost.server.hits("/user/activate_answer_expert"));
        assertFalse(ProfileSteps.user(10004).isExpert());
    }
}
