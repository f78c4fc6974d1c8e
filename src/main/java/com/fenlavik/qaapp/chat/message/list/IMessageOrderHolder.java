/*
 * Exposes the views of an order message row, including its MessageOrderLayout, to binding code.
 */
package com.fenlavik.qaapp.chat.message.list;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public interface IMessageOrderHolder {
    LinearLayout getRootLl();
    TextView getTimeTv();
    TextView getNameTv();
    ImageView getFaceIv();
    MessageOrderLayout getOrderLayout();
}
