/*
 * Holds the root layout and text view of an event row, each found once by id when the holder is
 * built, so binding code can reuse them.
 */
package com.fenlavik.qaapp.chat.message.list;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;

public class EventMessageHolder  extends RecyclerView.ViewHolder {
    public LinearLayout mRootLl;
    public TextView mTextTv;

    public EventMessageHolder(View itemView) {
        super(itemView);

        mRootLl = itemView.findViewById(R.id.root_ll);
        mTextTv = itemView.findViewById(R.id.text_tv);
    }
}
