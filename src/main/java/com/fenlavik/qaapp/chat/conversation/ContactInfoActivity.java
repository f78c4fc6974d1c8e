/*
 * Shows a private chat's contact and the actions on it. onCreate reads the user id from the
 * intent, builds the views, then asks UserProvider for the contact info. The reply fills mContact
 * and, when present, the conversation and group ids, which the search and report actions then pass
 * on. Tapping the contact row opens AnswerExpertInfoActivity for the same user id.
 */
package com.fenlavik.qaapp.chat.conversation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.answer_expert.info.AnswerExpertInfoActivity;
import com.fenlavik.qaapp.chat.conversation.base.Conversation;
import com.fenlavik.qaapp.chat.message.search.SearchMessageActivity;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.common.view.LineControllerView;
import com.fenlavik.qaapp.common.view.load.CollideLoadingView;
import com.fenlavik.qaapp.http.IHttpCallBack;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;
import com.fenlavik.qaapp.user.base.User;
import com.fenlavik.qaapp.user.base.UserProvider;
import com.fenlavik.qaapp.utils.ToastUtil;

import org.json.JSONObject;

/**
 * 聊天信息 of a private chat, opened from the chat's title bar with the other user's id: who the
 * contact is (tap for the profile), searching the chat history, and reporting the contact. The
 * private chat's conversation and group ids come with the contact info.
 */
public class ContactInfoActivity extends IActivity {

    private UserProvider mProvider = UserProvider.getInstance();

    private CustomTitleBar mCustomTitleBar;
    private CollideLoadingView mLoadLv;
    private LinearLayout mUserLl;
    private ImageView mFaceIv;
    private TextView mNameTv;
    private TextView mIntroTv;
    private LineControllerView mSearchLcv;
    private LineControllerView mReportLcv;

    private long mUserID;
    /**
     * Both are -1 until the reply supplies them, and they stay -1 when the reply omits them or the
     * request fails.
     */
    private long mConversationID = -1;
    private long mGroupID = -1;
    private User.Info mContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);
        // When the base activity has flagged this screen to finish after being recycled, setup is
        // skipped.
        if (mFinishUponRecycled) {
            return;
        }
        // -1 when the extra is missing; that value is still sent to the server and passed to the
        // other screens.
        mUserID = getIntent().getLongExtra("user_id", -1);
        initView();
        loadContactInfo();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle("聊天信息");

        mLoadLv = findViewById(R.id.load_lv);

        mUserLl = findViewById(R.id.user_ll);
        mUserLl.setOnClickListener(v -> {
            Intent intent = new Intent(IApplication.getInstance(), AnswerExpertInfoActivity.class);
            intent.putExtra("user_id", mUserID);
            startActivity(intent);
        });
        mFaceIv = findViewById(R.id.face_iv);
        mNameTv = findViewById(R.id.name_tv);
        mIntroTv = findViewById(R.id.intro_tv);

        mSearchLcv = findViewById(R.id.search_lcv);
        mSearchLcv.setName("查找聊天记录");
        mSearchLcv.setOnNextListener(() -> {
            // A group id of 0 or less, whether before the reply arrives or because none was
            // returned, shows a toast instead of opening the search screen.
            if (mGroupID <= 0) {
                ToastUtil.toastShortMessage("暂无聊天记录");
                return;
            }
            Intent intent = new Intent(IApplication.getInstance(), SearchMessageActivity.class);
            intent.putExtra("group_id", mGroupID);
            intent.putExtra("conversation_type", Conversation.TYPE_C2C_PRIVATE);
            startActivity(intent);
        });

        mReportLcv = findViewById(R.id.report_lcv);
        mReportLcv.setName("举报");
        mReportLcv.hideBottom();
        // The report screen gets the ids known at tap time, so before the reply arrives
        // conversation and group go as -1; message_id -1 means the user is reported, not one
        // message.
        mReportLcv.setOnNextListener(() -> {
            Intent intent = new Intent(IApplication.getInstance(), ReportUserActivity.class);
            intent.putExtra("user_id", mUserID);
            intent.putExtra("conversation_id", mConversationID);
            intent.putExtra("conversation_type", Conversation.TYPE_C2C_PRIVATE);
            intent.putExtra("group_id", mGroupID);
            intent.putExtra("message_id", -1L);
            startActivity(intent);
        });
    }

    private void loadContactInfo() {
        // The loading view stays visible until either callback hides it.
        mLoadLv.setVisibility(View.VISIBLE);
        mLoadLv.startAnimate();
        mProvider.loadContactInfo(this, mUserID, new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                mLoadLv.stopAnimate();
                mLoadLv.setVisibility(View.GONE);
                // contact is required, since getJSONObject throws when it is missing, while the
                // two ids use optLong and keep their current values when absent.
                mContact = new User.Info().deserialize(response.getJSONObject("contact"));
                mConversationID = response.optLong("conversation_id", mConversationID);
                mGroupID = response.optLong("group_id", mGroupID);
                displayContact();
            }

            @Override
            public void onError(int code, String msg) {
                // On error only the spinner is removed; the contact fields stay blank and no
                // message is shown here.
                mLoadLv.stopAnimate();
                mLoadLv.setVisibility(View.GONE);
            }
        });
    }

    private void displayContact() {
        new UserFaceDownloader(this, mContact.faceUrl).applyImageIv(mFaceIv).run();
        mNameTv.setText(mContact.nickname);
        // An empty or missing introduction is replaced by a fixed placeholder line.
        if (TextUtils.isEmpty(mContact.introduction)) {
            mIntroTv.setText("这个人很懒，什么都没写");
        } else {
            mIntroTv.setText(mContact.introduction);
        }
    }
}
