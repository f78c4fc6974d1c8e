/*
 * Text input with a live count shown against a maximum length. setMaxWordsNumber sets the box up:
 * it installs the length cap, a watcher that refreshes the count label and notifies the content
 * listener, and the first count text. initContent fills the box only once a positive maximum has
 * been set. Content passed to the listener and returned by getInputContent is trimmed.
 */
package com.fenlavik.qaapp.common.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;

public class InputContentLayout extends LinearLayout{

    private int mMaxWordsNumber;
    private TextView mWordsCountTv;
    private EditText mInputEdt;
    private IOnInputContentChangeListener mOnInputContentChangeListener;

    public InputContentLayout(Context context) {
        super(context);
        init();
    }

    public InputContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InputContentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_input_content, this);
        mInputEdt= findViewById(R.id.input_edt);
        mWordsCountTv=findViewById(R.id.words_count_tv);
    }

    public void setMaxWordsNumber(int maxWordsNumber) {
        mMaxWordsNumber = maxWordsNumber;
        // The filter caps the text at maxWordsNumber chars; setFilters replaces any filters set
        // earlier.
        InputFilter[] filters = {new InputFilter.LengthFilter(mMaxWordsNumber)};
        mInputEdt.setFilters(filters);
        mInputEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The count uses the trimmed text, so outer spaces take room under the filter but
                // not in the shown count; e.g. "  ab " with a maximum of 10 shows 2/10.
                String content=s.toString().trim();
                String tips = content.length() + "/" + mMaxWordsNumber;
                mWordsCountTv.setText(tips);
                if (mOnInputContentChangeListener != null) {
                    mOnInputContentChangeListener.onContentChange(content);
                }
            }
        });
        // Sets the label right away, because the watcher fires only on a later edit.
        String tips = "0/" + mMaxWordsNumber;
        mWordsCountTv.setText(tips);
    }

    public void initContent(String content) {
        // With no positive maximum the content is ignored. Otherwise it is cut to the maximum, the
        // cursor goes to its end and the box takes focus. A null content throws a
        // NullPointerException.
        if (mMaxWordsNumber > 0) {
            if (content.length() > mMaxWordsNumber) {
                content = content.substring(0, mMaxWordsNumber);
            }
            mInputEdt.setText(content);
            mInputEdt.setSelection(content.length());
            mInputEdt.requestFocus();
        }
    }

    public String getInputContent() {
        String content = mInputEdt.getText().toString().trim();
        return content;
    }

    public void setContentHint(String hint) {
        mInputEdt.setHint(hint);
    }

    public EditText getInputEdt() {
        return mInputEdt;
    }

    public void setOnInputContentChangeListener(IOnInputContentChangeListener onInputContentChangeListener) {
        mOnInputContentChangeListener = onInputContentChangeListener;
    }

    public interface IOnInputContentChangeListener {
        void onContentChange(String content);
    }

}
