/*
 * Shows the settings for one system conversation passed in through the intent, with one switch for
 * message reminders and one for pinning. A user press on either switch sets its checked state,
 * disables it and sends the change through the ChatProvider singleton. The callback re-enables the
 * switch, and on error flips it back. The two switches share the mModifying flag, so at most one
 * request is in flight at a time.
 */
package com.fenlavik.qaapp.chat.conversation;

import android.os.Bundle;
import android.widget.Switch;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.ChatProvider;
import com.fenlavik.qaapp.chat.conversation.base.Conversation;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.view.CustomTitleBar;
import com.fenlavik.qaapp.http.IHttpCallBack;

import org.json.JSONObject;

public class SystemConversationActivity extends IActivity {

    private ChatProvider mChatProvider = ChatProvider.getInstance();
    private Conversation mConversation;
    private CustomTitleBar mCustomTitleBar;
    private Switch mRemindSwitch;
    private Switch mPinConversationSwitch;

    /**
     * Set when a remind or pin request is sent and cleared in both of its callbacks. While it is
     * true, both modify methods return without sending anything, even though the pressed switch
     * has already changed its checked state.
     */
    private boolean mModifying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_conversation);
        // When the base class flags the activity as recycled, it returns before the intent is read
        // or any view is wired.
        if (mFinishUponRecycled) {
            return;
        }
        // The extra must hold a Conversation, because initView reads its group name before the
        // null check in displayConversationInfo runs.
        mConversation = (Conversation) getIntent().getSerializableExtra("conversation");
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        mCustomTitleBar = findViewById(R.id.custom_title_bar);
        mCustomTitleBar.enableBack();
        mCustomTitleBar.setTitle(mConversation.getGroupName() + "设置");

        mRemindSwitch = findViewById(R.id.remind_switch);
        mPinConversationSwitch = findViewById(R.id.pin_conversation_switch);

        displayConversationInfo();
    }

    private void displayConversationInfo() {
        // With no conversation, both switches keep their layout defaults and get no listeners.
        if (mConversation == null) return;

        mRemindSwitch.setOnCheckedChangeListener(
                (compoundButton, permit) -> {
                    // isPressed is true only for a user touch, so the setChecked calls in this
                    // class, including the reverts in onError, fire this listener without sending
                    // a request.
                    if (compoundButton.isPressed()) {
                        checkIfPermitRemind(permit);
                        modifyMsgRemindPermitted(permit);
                    }
                }
        );
        // This runs after the listener is attached, and the isPressed check ignores the listener
        // call it triggers.
        checkIfPermitRemind(mConversation.isRemindPermitted());

        mPinConversationSwitch.setOnCheckedChangeListener(
                (compoundButton, pinned) -> {
                    if (compoundButton.isPressed()) {
                        checkIfConversationPinned(pinned);
                        modifyConversationPinned(pinned);
                    }
                }
        );
        checkIfConversationPinned(mConversation.isPinned());
    }

    private void checkIfPermitRemind(boolean permit) {
        mRemindSwitch.setChecked(permit);
    }

    private void modifyMsgRemindPermitted(boolean permit) {
        if (mModifying) return;
        mModifying = true;
        mRemindSwitch.setEnabled(false);
        mChatProvider.modifyRemindPermitted(this, mConversation.getConversationID(), mConversation.getConversationType(),
                permit, new IHttpCallBack() {
                    @Override
                    public void onSuccess(JSONObject resp) throws Exception {
                        // On either outcome the switch is re-enabled, but
                        // mConversation.remindPermitted is never updated; an error moves the
                        // switch back to its previous value.
                        mModifying = false;
                        mRemindSwitch.setEnabled(true);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        mModifying = false;
                        mRemindSwitch.setEnabled(true);
                        // permit is the value the user moved the switch to, so its negation
                        // restores the state from before the press.
                        checkIfPermitRemind(!permit);
                    }
                });
    }

    private void checkIfConversationPinned(boolean pinned) {
        mPinConversationSwitch.setChecked(pinned);
    }

    private void modifyConversationPinned(boolean pinned) {
        if (mModifying) return;
        mModifying = true;
        mPinConversationSwitch.setEnabled(false);
        IHttpCallBack httpCallBack = new IHttpCallBack() {
            @Override
            public void onSuccess(JSONObject resp) throws Exception {
                mModifying = false;
                mPinConversationSwitch.setEnabled(true);
                // This flips the stored flag instead of assigning pinned: a stored false becomes
                // true after a successful pin.
                mConversation.setPinned(!mConversation.isPinned());
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                mModifying = false;
                mPinConversationSwitch.setEnabled(true);
                checkIfConversationPinned(!pinned);
            }
        };
        // The switch's new value picks the request: true sends pinConversation, false sends
        // unpinConversation, and both share the callback above.
        if (pinned) {
            mChatProvider.pinConversation(this,
                    mConversation.getConversationID(), mConversation.getConversationType(), httpCallBack);
        } else {
            mChatProvider.unpinConversation(this,
                    mConversation.getConversationID(), mConversation.getConversationType(), httpCallBack);
        }
    }

    @Override
    protected void onDestroy() {
        if (mFinishUponRecycled) {
            super.onDestroy();
            return;
        }
        super.onDestroy();
    }
}
