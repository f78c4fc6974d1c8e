/*
 * Implements the chat composer bar: a length-limited text field with a send button, a banner for
 * the message being replied to or mentioned, an unread-count reminder, and a function panel of
 * four menu items. Each user action goes to one IOnInputMessageLayoutClickListener, and every text
 * edit is reported through the TextWatcher callbacks. The host shifts the bar with moveUp and
 * moveDown by the keyboard height, and the same height sizes the function panel. Sending is
 * bracketed by startSending and onSendSuccess or onSendError, and send clicks are ignored in
 * between.
 */
package com.fenlavik.qaapp.chat.conversation.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.message.base.Message;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.utils.BackgroundTasks;
import com.fenlavik.qaapp.utils.RxViews;
import com.fenlavik.qaapp.utils.soft_keyboard.InputUtil;
import com.fenlavik.qaapp.utils.soft_keyboard.SoftKeyboardListener;

public class InputMessageLayout extends LinearLayout implements TextWatcher {
    private static final int MODE_IDLE = 0;
    private static final int MODE_SENDING = 1;
    /**
     * Maximum number of characters the text field accepts, enforced by a LengthFilter.
     */
    private static final int WORDS_LIMIT = 200;

    private TextView mRemindTv;
    private ImageView mClearReferIv;
    private TextView mReferTv;
    private LinearLayout mReferLl;
    private EditText mMessageEdt;
    private Button mSendBtn;
    private ImageView mAudioIv;
    private LinearLayout mFlFunctionPanel;
    private AppCompatImageView mAivOpenPanel;
    private InputMenuItemLayout mLayout1;
    private InputMenuItemLayout mLayout2;
    private InputMenuItemLayout mLayout3;
    private InputMenuItemLayout mLayout4;
    private IOnInputMessageLayoutClickListener mOnInputMessageLayoutClickListener;
    private IActivity mActivity;
    /**
     * MODE_SENDING from startSending until 500 ms after endSending, and send clicks are dropped
     * during that time.
     */
    private int mCurrentMode = MODE_IDLE;
    /**
     * Set by moveUp and cleared only by a moveDown that finds the bottom margin already at zero.
     */
    private boolean mMovedUp = false;

    public InputMessageLayout(Context context) {
        super(context);
        init();
    }

    public InputMessageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputMessageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_input_message, this);
        // The hosting context must implement IActivity, otherwise this cast throws while the view
        // is being built.
        mActivity = (IActivity) getContext();
        mRemindTv = findViewById(R.id.remind_tv);
        mRemindTv.setOnClickListener(view -> {
            if (mOnInputMessageLayoutClickListener != null) {
                mOnInputMessageLayoutClickListener.onRemindClick();
            }
        });
        mReferLl = findViewById(R.id.refer_ll);
        mReferTv = findViewById(R.id.refer_tv);

        mClearReferIv = findViewById(R.id.clear_refer_iv);
        mClearReferIv.setOnClickListener(view -> {
            if (mOnInputMessageLayoutClickListener != null) {
                mOnInputMessageLayoutClickListener.onClearReferClick();
            }
        });
        mAudioIv = findViewById(R.id.audio_iv);
        mAudioIv.setOnClickListener(view -> {
            if (mOnInputMessageLayoutClickListener != null) {
                mOnInputMessageLayoutClickListener.onAudioClick();
            }
        });
        mMessageEdt = findViewById(R.id.message_edt);
        // The filter truncates typed, pasted and programmatically set text at WORDS_LIMIT
        // characters.
        mMessageEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(WORDS_LIMIT)});
        mMessageEdt.addTextChangedListener(this);
        mSendBtn = findViewById(R.id.send_btn);
        // Clicks pass through RxViews.clicks with 1000 ms. Text is trimmed before it is handed
        // over, so input made only of whitespace reaches the listener as an empty string.
        RxViews.clicks(mSendBtn, 1000L, unit -> {
            if (mCurrentMode == MODE_SENDING) {
                return;
            }
            String message = mMessageEdt.getText().toString().trim();
            if (mOnInputMessageLayoutClickListener != null) {
                mOnInputMessageLayoutClickListener.onSendMessageExec(message);
            }
        });
        mFlFunctionPanel = findViewById(R.id.fl_function_panel);
        mAivOpenPanel = findViewById(R.id.aiv_open_panel);
        mAivOpenPanel.setOnClickListener(view -> {
            // Opening the panel hides the keyboard, swaps the icon to the keyboard symbol, and
            // after 300 ms notifies the listener and then shows the panel. Tapping while the panel
            // is open refocuses the field and shows the keyboard, which hides the panel.
            if (mFlFunctionPanel.getVisibility() == View.GONE) {
                hideSoftKeyboard();
                mAivOpenPanel.setImageResource(R.drawable.chat_ic_keyboard_white_28);
                BackgroundTasks.getInstance().postDelayed(() -> {
                    if (mOnInputMessageLayoutClickListener != null) {
                        mOnInputMessageLayoutClickListener.onFuncPanelOpened();
                    }
                    mFlFunctionPanel.setVisibility(View.VISIBLE);
                }, 300L);
            } else {
                mMessageEdt.setFocusable(true);
                mMessageEdt.requestFocus();
                showSoftKeyboard();
            }
        });
        mLayout1 = findViewById(R.id.layout_1);
        mLayout1.setItemContent("相册", R.drawable.chat_ic_menu_album);
        mLayout1.setOnInputMenuItemClickListener(() -> {
            if (mOnInputMessageLayoutClickListener != null) {
                mOnInputMessageLayoutClickListener.onAlbumClick();
            }
        });
        mLayout2 = findViewById(R.id.layout_2);
        mLayout2.setItemContent("拍照", R.drawable.chat_ic_menu_camera);
        mLayout2.setOnInputMenuItemClickListener(() -> {
            if (mOnInputMessageLayoutClickListener != null) {
                mOnInputMessageLayoutClickListener.onPhotoClick();
            }
        });
        mLayout3 = findViewById(R.id.layout_3);
        mLayout3.setItemContent("购买服务", R.drawable.chat_ic_menu_assistance);
        mLayout3.setOnInputMenuItemClickListener(() -> {
            if (mOnInputMessageLayoutClickListener != null) {
                mOnInputMessageLayoutClickListener.onCreateTeachingAssistanceOrderClick();
            }
        });
        mLayout4 = findViewById(R.id.layout_4);
        mLayout4.setItemContent("购买资料", R.drawable.chat_ic_menu_material);
        mLayout4.setOnInputMenuItemClickListener(() -> {
            if (mOnInputMessageLayoutClickListener != null) {
                mOnInputMessageLayoutClickListener.onCreateTeachingMaterialOrderClick();
            }
        });
    }

    /**
     * Places the cursor after the new text; text must be non-null because its length is read.
     */
    public void setCurrentText(String text) {
        mMessageEdt.setText(text);
        mMessageEdt.setSelection(text.length());
    }

    public String getCurrentText() {
        return mMessageEdt.getText().toString();
    }

    public void requestInputFocus() {
        mMessageEdt.requestFocus();
    }

    /**
     * The shift is used both as the bottom margin and as the function panel height, so a panel
     * opened later fills the space the keyboard took. The panel is hidden, the send button shown
     * and the panel toggle hidden. Requires RelativeLayout.LayoutParams.
     */
    public void moveUp(int shift) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.bottomMargin = shift;
        setLayoutParams(layoutParams);
        mMovedUp = true;
        ViewGroup.LayoutParams params = mFlFunctionPanel.getLayoutParams();
        params.height = shift;
        mFlFunctionPanel.setLayoutParams(params);
        mFlFunctionPanel.setVisibility(GONE);
        mSendBtn.setVisibility(View.VISIBLE);
        mAivOpenPanel.setVisibility(View.GONE);
    }

    public void moveDown() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // If the margin is already zero, only mMovedUp is cleared. Otherwise the margin is reset
        // and the keyboard hidden while mMovedUp stays true. In both cases, 100 ms later the send
        // button is hidden and the toggle returns with the add icon.
        if (layoutParams.bottomMargin == 0) {
            mMovedUp = false;
        } else {
            layoutParams.bottomMargin = 0;
            setLayoutParams(layoutParams);
            hideSoftKeyboard();
        }
        BackgroundTasks.getInstance().postDelayed(() -> {
            mSendBtn.setVisibility(View.GONE);
            mAivOpenPanel.setVisibility(View.VISIBLE);
            mAivOpenPanel.setImageResource(R.drawable.chat_ic_add_circle_white_26);
        }, 100);
    }

    public boolean isMovedUp() {
        return mMovedUp;
    }

    public void showSoftKeyboard() {
        mFlFunctionPanel.setVisibility(GONE);
        InputUtil.showSoftInput(mActivity, mMessageEdt, null);
    }

    /**
     * Besides the keyboard, this also collapses the function panel and resets the toggle icon.
     */
    public void hideSoftKeyboard() {
        InputUtil.hideSoftInput(mActivity, mMessageEdt, null);
        mFlFunctionPanel.setVisibility(View.GONE);
        mAivOpenPanel.setImageResource(R.drawable.chat_ic_add_circle_white_26);
    }

    /**
     * Hides only the keyboard and leaves the panel and toggle icon unchanged; the listener is
     * handed to InputUtil.
     */
    public void hideSoftKeyboard(SoftKeyboardListener softKeyboardListener) {
        InputUtil.hideSoftInput(mActivity, mMessageEdt, softKeyboardListener);
    }

    public void setHint(String hint) {
        mMessageEdt.setHint(hint);
    }

    /**
     * A count of zero or less hides the reminder; a count of 3 shows "3条新消息".
     */
    public void showRemind(int count) {
        if (count > 0) {
            mRemindTv.setVisibility(VISIBLE);
            String text = count + "条新消息";
            mRemindTv.setText(text);
        } else {
            mRemindTv.setVisibility(GONE);
        }
    }

    public void hideRemind() {
        mRemindTv.setVisibility(GONE);
    }

    public void setRefer(@Nullable Message replyMessage, @Nullable Message mentionMessage) {
        // Both null hides the banner, and when both are given the reply wins over the mention.
        if (replyMessage == null && mentionMessage == null) {
            mReferLl.setVisibility(GONE);
        } else if (replyMessage != null) {
            mReferLl.setVisibility(VISIBLE);
            StringBuilder s = new StringBuilder();
            // The reply prefix before the nickname is three characters, so the nickname span below
            // runs from 3 to 3 plus its length; for the nickname "Ann" that is 3 to 6.
            s.append("回复 ").append(replyMessage.getNickname()).append("：");
            // Type 1 adds an optional @ prefix and the message text, types 2 and 3 add fixed
            // bracketed placeholders, and other types leave the text ending at the colon. The @
            // prefix names one user only when the id is positive and the nickname is non-empty,
            // and otherwise the mark for everyone when isAtAll is true.
            if (replyMessage.getMsgType() == 1) {
                if (replyMessage.getAtUserID() > 0 && !TextUtils.isEmpty(replyMessage.getAtUserNickname())) {
                    s.append("@").append(replyMessage.getAtUserNickname()).append(" ");
                } else if (replyMessage.isAtAll()) {
                    s.append("@全体成员 ");
                }
                s.append(replyMessage.getText());
            } else if (replyMessage.getMsgType() == 2) {
                s.append("[图片]");
            } else if (replyMessage.getMsgType() == 3) {
                s.append("[语音]");
            }
            SpannableString sp = new SpannableString(s);
            if (replyMessage.getNickname().length() > 0) {
                sp.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.theme_2)),
                        3, 3 + replyMessage.getNickname().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mReferTv.setText(sp);
        } else {
            // Mention only: the whole "@nickname" string is coloured with the unread_notice
            // colour.
            mReferLl.setVisibility(VISIBLE);
            SpannableString sp = new SpannableString("@" + mentionMessage.getNickname());
            sp.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.unread_notice)),
                    0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mReferTv.setText(sp);
        }
    }

    /**
     * Shows the same mention banner from a bare nickname, without needing a message.
     */
    public void setRefer(String nickname) {
        mReferLl.setVisibility(VISIBLE);
        SpannableString sp = new SpannableString("@" + nickname);
        sp.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.unread_notice)),
                0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mReferTv.setText(sp);
    }

    public void enableCreateOrder() {
        mLayout3.setVisibility(VISIBLE);
        mLayout4.setVisibility(VISIBLE);
    }

    public void disableCreateOrder() {
        // INVISIBLE keeps the two items' space, so the first two menu items do not shift.
        mLayout3.setVisibility(INVISIBLE);
        mLayout4.setVisibility(INVISIBLE);
    }

    /**
     * Hiding the button and switching the mode together block further sends until endSending
     * completes.
     */
    public void startSending() {
        mCurrentMode = MODE_SENDING;
        mSendBtn.setVisibility(GONE);
    }

    public void endSending() {
        // The 500 ms delay keeps the send button hidden and clicks blocked for a moment after the
        // result arrives.
        BackgroundTasks.getInstance().postDelayed(() -> {
            mCurrentMode = MODE_IDLE;
            mSendBtn.setVisibility(VISIBLE);
        }, 500L);
    }

    public void onSendSuccess() {
        // Clearing the field fires onTextChanged, so the listener also receives onInputChanged
        // here.
        mMessageEdt.setText("");
        endSending();
        hideSoftKeyboard();
    }

    public void onSendError() {
        endSending();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Fires on every edit, including text set from code.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mOnInputMessageLayoutClickListener != null) {
            mOnInputMessageLayoutClickListener.onInputChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void setOnInputMessageLayoutClickListener(IOnInputMessageLayoutClickListener onInputMessageLayoutClickListener) {
        mOnInputMessageLayoutClickListener = onInputMessageLayoutClickListener;
    }

    /**
     * Receives each tap, text change and send request from the composer, plus the moment the
     * function panel opens.
     */
    public interface IOnInputMessageLayoutClickListener {
        void onRemindClick();

        void onClearReferClick();

        void onInputChanged();

        void onSendMessageExec(String messageText);

        void onAudioClick();

        void onAlbumClick();

        void onPhotoClick();

        void onCreateTeachingAssistanceOrderClick();

        void onCreateTeachingMaterialOrderClick();

        void onFuncPanelOpened();
    }
}
