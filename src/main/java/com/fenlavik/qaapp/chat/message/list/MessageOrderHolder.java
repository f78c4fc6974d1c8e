/*
 * Caches the views of an order message row: root, time, name, face image and the
 * MessageOrderLayout card. It exposes them through IMessageOrderHolder, so binding code can fill
 * any order row without knowing its class.
 */
package com.fenlavik.qaapp.chat.message.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;

public class MessageOrderHolder  extends AbstractCacheHolder implements IMessageOrderHolder {
    public LinearLayout mRootLl;
    public TextView mTimeTv;
    public TextView mNameTv;
    public ImageView mFaceIv;
    public MessageOrderLayout mOrderLayout;

    /**
     * Views are found once per holder and reused across binds. The element with id order_layout
     * must be a MessageOrderLayout, because the assignment casts to that type.
     */
    public MessageOrderHolder(View itemView) {
        super(itemView);

        mRootLl = itemView.findViewById(R.id.root_ll);
        mTimeTv = itemView.findViewById(R.id.time_tv);
        mNameTv = itemView.findViewById(R.id.name_tv);
        mFaceIv = itemView.findViewById(R.id.face_iv);
        mOrderLayout = itemView.findViewById(R.id.order_layout);
    }

    @Override
    public LinearLayout getRootLl() {
        return mRootLl;
    }

    @Override
    public TextView getTimeTv() {
        return mTimeTv;
    }

    @Override
    public TextView getNameTv() {
        return mNameTv;
    }

    @Override
    public ImageView getFaceIv() {
        return mFaceIv;
    }

    @Override
    public MessageOrderLayout getOrderLayout() {
        return mOrderLayout;
    }
}
