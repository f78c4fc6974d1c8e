/*
 * Feeds a chat screen's RecyclerView from a list of Message objects, with a loading header at
 * position 0 and, in two-way mode, a footer at the last position, so the message at list index i
 * sits at adapter position i+1. getItemViewType picks an event, order, left or right layout from
 * the message type and the isSelf flag, and onBindViewHolder fills each holder: text with coloured
 * @-mentions and tappable web links, sized images, playable audio, a quoted reply, like count and
 * send status. Taps and long presses on faces, names, images, quotes, likes, resend icons and
 * orders are passed to the IOnMessageClickListener with the message and its bind-time position.
 * Loading and data changes arrive through setDataSource, appendData, notifyDataSourceChanged and
 * the start/stop loading methods. The shared mLoading, mUpExhausted and mDownExhausted flags
 * decide what the header and footer show, and notifyDataSourceChanged needs the adapter to be
 * attached to a MessageRecyclerView first.
 */
package com.fenlavik.qaapp.chat.message.list;

import android.content.Intent;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.message.audio.SoundPlayLayout;
import com.fenlavik.qaapp.chat.message.base.AudioInfo;
import com.fenlavik.qaapp.chat.message.base.ImageInfo;
import com.fenlavik.qaapp.chat.message.base.Message;
import com.fenlavik.qaapp.commerce.base.Order;
import com.fenlavik.qaapp.common.IActivity;
import com.fenlavik.qaapp.common.IApplication;
import com.fenlavik.qaapp.common.view.list.AbstractCacheHolder;
import com.fenlavik.qaapp.common.view.list.CommonFooterHolder;
import com.fenlavik.qaapp.image.glide.GlideEngine;
import com.fenlavik.qaapp.oss.download.AudioDownloader;
import com.fenlavik.qaapp.oss.download.impl.MessageImageDownloader;
import com.fenlavik.qaapp.oss.download.impl.UserFaceDownloader;
import com.fenlavik.qaapp.utils.AudioPlayer;
import com.fenlavik.qaapp.utils.MeasureHelper;
import com.fenlavik.qaapp.utils.NumberCountUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * MODE_BACKWARD shows only the header row plus messages; MODE_TWO_WAY adds a footer row after
     * the last message, which changes getItemCount, getItemId, getItemViewType and getItem.
     */
    public static final int MODE_BACKWARD = 0;
    public static final int MODE_TWO_WAY = 1;

    /**
     * Protected so that subclasses can reach it; startBackwardLoad calls it without touching
     * mLoading.
     */
    protected IBackwardMessageLoadHandler mBackwardMessageLoadHandler;
    private IForwardLoadMessageHandler mForwardLoadMessageHandler;
    private IActivity mActivity;
    /**
     * Set only in onAttachedToRecyclerView; notifyDataSourceChanged posts through it, so it is
     * null until the adapter is attached.
     */
    private MessageRecyclerView mRecycler;
    private LayoutInflater mLayoutInflater;
    /**
     * Messages in display order; index i is shown at adapter position i + 1 because position 0 is
     * always the header.
     */
    private List<Message> mDataSource = new ArrayList<>();
    private int mMode = MODE_BACKWARD;
    /**
     * One flag shared by both ends: the header spinner and the footer both read it, so a backward
     * load and a forward load never run at once through this adapter.
     */
    private boolean mLoading = false;
    private boolean mDownExhausted = false;
    private boolean mUpExhausted = false;
    /**
     * Passed straight to the footer holder on each bind; setting it does not refresh the footer by
     * itself.
     */
    private boolean mEmptyFooted = false;
    private IOnMessageClickListener mOnMessageClickListener;
    private IStopPlayingAudioHandler mStopPlayingAudioHandler;
    private IOnMessageSizeChangedListener mOnMessageSizeChangedListener;

    public MessageAdapter(IActivity activity, int mode) {
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(activity);
        // Stable ids require getItemId to give each row a unique value; header and footer use the
        // reserved -100 and -200, so message IDs must not repeat inside the list.
        setHasStableIds(true);
        mMode = mode;
    }

    /**
     * Negative codes mark rows that are not chat bubbles; the two bubble types below are positive.
     */
    public static final int VIEW_TYPE_HEADER = -99;
    public static final int VIEW_TYPE_FOOTER = -199;

    public static final int VIEW_TYPE_EVENT = -66;
    public static final int VIEW_TYPE_ORDER_LEFT = -77;
    public static final int VIEW_TYPE_ORDER_RIGHT = -78;

    public static final int VIEW_TYPE_LEFT = 1;
    public static final int VIEW_TYPE_RIGHT = 2;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Checks each known type in turn; any code not matched, in practice VIEW_TYPE_FOOTER,
        // falls through to the common footer layout at the end.
        if (viewType == VIEW_TYPE_EVENT) {
            View v = mLayoutInflater.inflate(R.layout.holder_message_event, parent, false);
            return new EventMessageHolder(v);
        }

        if (viewType == VIEW_TYPE_ORDER_LEFT) {
            View v = mLayoutInflater.inflate(R.layout.holder_message_order_left, parent, false);
            return new MessageOrderHolder(v);
        }

        if (viewType == VIEW_TYPE_ORDER_RIGHT) {
            View v = mLayoutInflater.inflate(R.layout.holder_message_order_right, parent, false);
            return new MessageOrderHolder(v);
        }


        // Both bubble holders are used through IMessageHolder in onBindViewHolder, and code there
        // also tells them apart with instanceof to choose colours and cache calls.
        if (viewType == VIEW_TYPE_LEFT) {
            View v = mLayoutInflater.inflate(R.layout.holder_message_left, parent, false);
            return new LeftMessageHolder(v);
        }

        if (viewType == VIEW_TYPE_RIGHT) {
            View v = mLayoutInflater.inflate(R.layout.holder_message_right, parent, false);
            return new RightMessageHolder(v);
        }

        if (viewType == VIEW_TYPE_HEADER) {
            View v = mLayoutInflater.inflate(R.layout.holder_header, parent, false);
            return new HeaderHolder(v);
        }

        View v = mLayoutInflater.inflate(R.layout.holder_common_footer, parent, false);
        return new CommonFooterHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // getItem returns null for the header and footer positions, so msg is only used in the
        // branches below those two early returns.
        Message msg = getItem(position);
        int viewType = getItemViewType(position);

        // The header only reflects mLoading: a spinning icon while loading, hidden otherwise.
        if (viewType == VIEW_TYPE_HEADER) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            if (mLoading) {
                headerHolder.startLoading();
            } else {
                headerHolder.endLoading();
            }
            return;
        }

        if (viewType == VIEW_TYPE_FOOTER) {
            CommonFooterHolder commonFooterHolder = (CommonFooterHolder) holder;
            commonFooterHolder.setEmptyFooted(mEmptyFooted);
            // The footer gets the loading flag, whether the forward end is exhausted and the
            // message count, so it can show loading, end of list or empty states.
            commonFooterHolder.bind(mLoading, mDownExhausted, mDataSource.size());
            return;
        }

        if (viewType == VIEW_TYPE_EVENT) {
            // 原样展示，前两格消息间隔长点，数据为事件描述。
            EventMessageHolder eventMessageHolder = (EventMessageHolder) holder;
            // Position 1 is the first message, right under the header, so only that row gets the
            // larger top margin; the else branch resets the margin because holders are recycled.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) eventMessageHolder.mRootLl.getLayoutParams();
            if (position <= 1) {
                lp.topMargin = mActivity.getResources().getDimensionPixelOffset(R.dimen.h_message_total_margin_bottom);
            } else {
                lp.topMargin = 0;
            }
            eventMessageHolder.mRootLl.setLayoutParams(lp);

            SpannableString ss = new SpannableString(msg.getText());
            eventMessageHolder.mTextTv.setText(ss);
            // LinkMovementMethod lets any clickable spans already inside the event text react to
            // taps.
            eventMessageHolder.mTextTv.setMovementMethod(LinkMovementMethod.getInstance());
            return;
        }

        if (viewType == VIEW_TYPE_ORDER_LEFT || viewType == VIEW_TYPE_ORDER_RIGHT) {
            MessageOrderHolder messageOrderHolder = (MessageOrderHolder) holder;
            // top margin
            setItemTopMarginByPosition(messageOrderHolder.getRootLl(), position);
            // time
            setItemTimeByPosition(messageOrderHolder.getTimeTv(), msg, position);

            // 头像 & 昵称
            if (messageOrderHolder.getFaceIv() != null) {
                // Face and name views may be missing from an order layout, hence the null checks
                // before binding them.
                setItemFace(messageOrderHolder, messageOrderHolder.getFaceIv(), msg, position);
            }
            if (messageOrderHolder.getNameTv() != null) {
                setItemNickname(messageOrderHolder.getNameTv(), msg, position);
            }

            // Without an Order object the order layout keeps whatever it showed before; the
            // message text is used as the order title.
            if (messageOrderHolder.getOrderLayout() != null && msg.getOrder() != null) {
                messageOrderHolder.getOrderLayout().setOrder(msg.getOrder());
                messageOrderHolder.getOrderLayout().setOrderTitle(msg.getText());
                // A new listener is made on every bind so it captures this message and its current
                // position; each button forwards to the matching IOnMessageClickListener callback
                // if one is set.
                messageOrderHolder.getOrderLayout().setOnMessageOrderLayoutClickListener(new MessageOrderLayout.IOnMessageOrderLayoutClickListener() {
                    @Override
                    public void onPayClick(Order order) {
                        if (mOnMessageClickListener != null) {
                            mOnMessageClickListener.onOrderPayClick(msg, position, order);
                        }
                    }

                    @Override
                    public void onRefundClick(Order order) {
                        if (mOnMessageClickListener != null) {
                            mOnMessageClickListener.onOrderRefundClick(msg, position, order);
                        }
                    }

                    @Override
                    public void onFavourClick(Order order) {
                        if (mOnMessageClickListener != null) {
                            mOnMessageClickListener.onOrderFavourClick(msg, position, order);
                        }
                    }
                });
            }
            return;
        }

        // Every type left at this point is VIEW_TYPE_LEFT or VIEW_TYPE_RIGHT, whose holders
        // implement IMessageHolder.
        IMessageHolder iMessageHolder = (IMessageHolder) holder;

        // tag
        iMessageHolder.getRootLl().setTag(msg);

        // tap click
        iMessageHolder.getRootLl().setOnClickListener(view -> {
            // Tapping the bubble's root reports onTapClick; the root also carries the message as
            // its tag.
            if (mOnMessageClickListener != null) {
                mOnMessageClickListener.onTapClick(msg, position);
            }
        });

        // top margin
        setItemTopMarginByPosition(iMessageHolder.getRootLl(), position);

        // time
        setItemTimeByPosition(iMessageHolder.getTimeTv(), msg, position);

        // Shows or hides the browse-locate bar from the message's flag; both branches set
        // visibility because the view may be recycled.
        if (msg.isLocateBrowse()) {
            iMessageHolder.getBrowseLocateLl().setVisibility(View.VISIBLE);
        } else {
            iMessageHolder.getBrowseLocateLl().setVisibility(View.GONE);
        }

        // 1: 文本, 2: 图片, 3: 语音
        if (!msg.isRevoked() && (msg.getMsgType() == 1 || msg.getMsgType() == 2 || msg.getMsgType() == 3)) {
            // Types 1, 2 and 3 are text, image and voice; only these, when not revoked, get the
            // full bubble body, and every other case shows the single event line instead.
            iMessageHolder.getBodyLl().setVisibility(View.VISIBLE);
            iMessageHolder.getEventTv().setVisibility(View.GONE);

            // long click
            iMessageHolder.getWrapperLl().setOnLongClickListener(view -> {
                // Returning true consumes the long press, so no other long-click handling follows
                // on the wrapper.
                if (mOnMessageClickListener != null) {
                    mOnMessageClickListener.onLongClick(msg, position, iMessageHolder.getWrapperLl());
                }
                return true;
            });

            // 头像 & 昵称
            if (iMessageHolder.getFaceIv() != null) {
                // The cast relies on both bubble holders extending AbstractCacheHolder, which
                // setItemFace needs for its cache call.
                setItemFace((AbstractCacheHolder) iMessageHolder, iMessageHolder.getFaceIv(), msg, position);
            }
            if (iMessageHolder.getNameTv() != null) {
                setItemNickname(iMessageHolder.getNameTv(), msg, position);
            }

            // The role label is always hidden in this adapter.
            if (iMessageHolder.getRoleTv() != null) {
                iMessageHolder.getRoleTv().setVisibility(View.GONE);
            }

            // 点赞
            if (iMessageHolder.getLikeIv() != null && iMessageHolder.getLikeCountTv() != null) {
                // Like views are optional in the layouts, so both must exist before the like state
                // is bound.
                setItemLikeStatus(iMessageHolder.getLikeIv(), iMessageHolder.getLikeCountTv(), msg, position);
            }

            // Builds the displayed text: an optional coloured @ prefix followed by the body, then
            // clickable link spans over any web URLs found in it.
            if (msg.getMsgType() == 1) {
                iMessageHolder.getTextTv().setVisibility(View.VISIBLE);
                // Caps text bubbles at 70% of screen width; for a 1080 px screen that is 756 px.
                iMessageHolder.getTextTv().setMaxWidth(MeasureHelper.getInstance().getScreenWidth() * 7 / 10);

                // A single-user mention needs both a positive user id and a non-empty nickname;
                // otherwise the all-members flag is checked next.
                boolean atOne = msg.getAtUserID() > 0 && !TextUtils.isEmpty(msg.getAtUserNickname());
                boolean atAll = msg.isAtAll();
                String txt;
                SpannableString ss;
                int atSpanEnd = 0;

                // Own messages use the right holder; they get a different mention and link colour
                // from received ones.
                boolean self = iMessageHolder instanceof RightMessageHolder;
                Resources resources = mActivity.getResources();
                int atColor = self ? resources.getColor(R.color.at_user_self) : resources.getColor(R.color.unread_notice);

                // For nickname "Ann" and text "hi" this yields "@Ann hi" with atSpanEnd 4, so the
                // colour span covers exactly "@Ann"; an empty text gives "@Ann" alone.
                if (atOne) {
                    String suffix = "";
                    if (!TextUtils.isEmpty(msg.getText())) {
                        suffix = " " + msg.getText();
                    }

                    txt = "@" + msg.getAtUserNickname() + suffix;
                    atSpanEnd = msg.getAtUserNickname().length() + 1;
                } else if (atAll) {
                    String suffix = "";
                    if (!TextUtils.isEmpty(msg.getText())) {
                        suffix = " " + msg.getText();
                    }
                    txt = "@全体成员" + suffix;
                    // "@全体成员" is five characters long, so a span end of 5 covers the whole
                    // all-members label.
                    atSpanEnd = 5;
                } else {
                    txt = msg.getText();
                }
                ss = new SpannableString(txt);

                // The mention is only coloured, not made clickable, so tapping it does nothing.
                if (atOne || atAll) {
                    // 点击@xxx不跳转
                    ss.setSpan(new ForegroundColorSpan(atColor), 0, atSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // 处理正则中的可点击的链接
                int webColor = mActivity.getResources().getColor(self ? R.color.at_user_self : R.color.web_url);
                // Matches http or https followed by a run of URL characters; the character class
                // $-_ is a range, so it also admits many punctuation marks and capital letters.
                String regex = "https?://(?:[a-zA-Z]|[0-9]|[$-_@.&+]|[!*\\(\\),]|(?:%[0-9a-fA-F][0-9a-fA-F]))+";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(txt);
                int po = 0;
                // For each match, indexOf searching from the end of the previous match finds this
                // occurrence rather than an earlier identical URL, so two copies of the same link
                // each get their own span.
                while (matcher.find()) {
                    String webUrl = matcher.group();
                    int start = txt.indexOf(webUrl, po);
                    int end = start + webUrl.length();

                    // Tapping the link opens WebActivity with the matched URL under the "web_url"
                    // extra; updateDrawState gives the link the chosen colour with no underline.
                    ss.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            Intent intent = new Intent(IApplication.getInstance(), WebActivity.class);
                            intent.putExtra("web_url", webUrl);
                            mActivity.startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            ds.setColor(webColor);
                            // 去除下划线
                            ds.setUnderlineText(false);
                        }
                    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    po = end;
                }

                iMessageHolder.getTextTv().setText(ss);
                // A movement method is needed for ClickableSpan taps to be delivered;
                // ClickLinkMovementMethod is used here rather than the plain LinkMovementMethod
                // used for event rows.
                iMessageHolder.getTextTv().setMovementMethod(ClickLinkMovementMethod.getInstance());

                // An empty click listener makes the text view clickable, so taps on the text are
                // taken by it and do not fall through to the bubble's tap handler.
                iMessageHolder.getTextTv().setOnClickListener(view -> {
                });

                // long click
                iMessageHolder.getTextTv().setOnLongClickListener(view -> {
                    // Reports the same long-click as the wrapper but returns false, so the event
                    // is not consumed and the text view's own long-press handling can still run.
                    if (mOnMessageClickListener != null) {
                        mOnMessageClickListener.onLongClick(msg, position, iMessageHolder.getWrapperLl());
                    }
                    return false;
                });
            } else {
                // Clears the text so a recycled view does not keep an earlier message's spans.
                iMessageHolder.getTextTv().setVisibility(View.GONE);
                iMessageHolder.getTextTv().setText("");
            }

            // Image size: landscape images get 40% of screen width, others 30%; height follows the
            // aspect ratio but is capped at 4:3 of the width, e.g. on 1080 px a 800x600 image
            // becomes 432x324 and a 600x1200 one becomes 324x432.
            if (msg.getMsgType() == 2 && msg.getImageList().size() > 0) {
                ImageInfo imageInfo = msg.getImageList().get(0);
                ViewGroup.LayoutParams lp = iMessageHolder.getImageIv().getLayoutParams();
                int w, h;

                if (imageInfo.getWidth() > imageInfo.getHeight()) {
                    w = MeasureHelper.getInstance().getScreenWidth() * 2 / 5;
                } else {
                    w = MeasureHelper.getInstance().getScreenWidth() * 3 / 10;
                }
                if (imageInfo.getHeight() * 3 > imageInfo.getWidth() * 4) {
                    h = w * 4 / 3;
                } else {
                    h = w * imageInfo.getHeight() / imageInfo.getWidth();
                }
                lp.width = w;
                lp.height = h;
                iMessageHolder.getImageIv().setLayoutParams(lp);

                // A non-empty local path, as for an image the user just sent, is loaded straight
                // from that path with rounded corners; otherwise the image is fetched by URL
                // through MessageImageDownloader.
                if (!TextUtils.isEmpty(imageInfo.getPath())) {
                    // The cache call is made on the concrete holder type, keyed "image", and the
                    // load runs inside its callback.
                    if (iMessageHolder instanceof LeftMessageHolder) {
                        ((LeftMessageHolder) iMessageHolder).cache("image", imageInfo.getPath(), cacheFile -> {
                            GlideEngine.loadCornerImage(iMessageHolder.getImageIv(), imageInfo.getPath(), mActivity.getResources().getDimension(R.dimen.h_insert_image_corner_radius));
                        });
                    }

                    if (iMessageHolder instanceof RightMessageHolder) {
                        ((RightMessageHolder) iMessageHolder).cache("image", imageInfo.getPath(), cacheFile -> {
                            GlideEngine.loadCornerImage(iMessageHolder.getImageIv(), imageInfo.getPath(), mActivity.getResources().getDimension(R.dimen.h_insert_image_corner_radius));
                        });
                    }
                } else {
                    if (iMessageHolder instanceof LeftMessageHolder) {
                        ((LeftMessageHolder) iMessageHolder).cache("image", imageInfo.getUrl(), cacheFile -> {
                            new MessageImageDownloader(mActivity, cacheFile).applyImageIv(iMessageHolder.getImageIv()).run();
                        });
                    }

                    if (iMessageHolder instanceof RightMessageHolder) {
                        ((RightMessageHolder) iMessageHolder).cache("image", imageInfo.getUrl(), cacheFile -> {
                            new MessageImageDownloader(mActivity, cacheFile).applyImageIv(iMessageHolder.getImageIv()).run();
                        });
                    }
                }
                iMessageHolder.getImageIv().setVisibility(View.VISIBLE);

                // Image type 0 in onImageClick means the message's own image; the quoted image
                // uses 1.
                iMessageHolder.getImageIv().setOnClickListener(view -> {
                    if (mOnMessageClickListener != null) {
                        mOnMessageClickListener.onImageClick(msg, position, 0);
                    }
                });
                iMessageHolder.getImageIv().setOnLongClickListener(view -> {
                    if (mOnMessageClickListener != null) {
                        mOnMessageClickListener.onLongClick(msg, position, iMessageHolder.getWrapperLl());
                    }
                    return true;
                });
            } else {
                iMessageHolder.getImageIv().setVisibility(View.GONE);
            }

            // Stores the layout now showing this message on the message itself, so the playback
            // callbacks below update whichever view currently holds it.
            msg.setSoundPlayLayout(iMessageHolder.getSoundPlayLayout());
            // The first argument false marks this as the main voice view rather than the quoted
            // one; the second tells it whether the bubble is the left-hand one.
            iMessageHolder.getSoundPlayLayout().setInRef(false, iMessageHolder instanceof LeftMessageHolder);
            if (msg.getMsgType() == 3 && msg.getAudioList().size() > 0) {
                iMessageHolder.getSoundPlayLayout().setVisibility(View.VISIBLE);

                // long click
                iMessageHolder.getSoundPlayLayout().getMainRl().setOnLongClickListener(view -> {
                    if (mOnMessageClickListener != null) {
                        mOnMessageClickListener.onLongClick(msg, position, iMessageHolder.getWrapperLl());
                    }
                    return true;
                });

                // Only the first audio entry is shown; the downloader is given the layout to
                // update once the audio is available.
                AudioInfo audioInfo = msg.getAudioList().get(0);
                AudioDownloader audioDownloader = new AudioDownloader(mActivity, audioInfo);
                audioDownloader.applySoundPlayLayout(iMessageHolder.getSoundPlayLayout()).run();

                iMessageHolder.getSoundPlayLayout().setOnSoundPlayClickListener(new SoundPlayLayout.IOnSoundPlayClickListener() {
                    @Override
                    public void onPlayClick() {
                        // Any other playing audio is stopped first, through the handler, so only
                        // one clip plays at a time.
                        if (mStopPlayingAudioHandler != null) {
                            mStopPlayingAudioHandler.stopPlayingAudio();
                        }
                        audioInfo.setPlaying(true);
                        audioInfo.setProgress(0);
                        // Plays from the audio's path; progress and completion callbacks update
                        // the AudioInfo and the layout found through the message.
                        AudioPlayer.getInstance().startPlay(audioInfo.getPath(), new AudioPlayer.Callback() {
                            @Override
                            public void onProgress(int progress) {
                                audioInfo.setProgress(progress);
                                SoundPlayLayout soundPlayLayout = msg.getSoundPlayLayout();
                                if (soundPlayLayout != null) {
                                    // Remaining seconds are the duration divided by 1000 minus the
                                    // progress, clamped at zero; with duration 15000 and progress
                                    // 4 the label reads 11''.
                                    int remain = audioInfo.getDuration() / 1000 - progress;
                                    remain = remain < 0 ? 0 : remain;
                                    soundPlayLayout.setDuration(remain + "''");
                                }
                            }

                            @Override
                            public void onCompletion(boolean success) {
                                audioInfo.setPlaying(false);
                                audioInfo.setProgress(0);
                                SoundPlayLayout soundPlayLayout = msg.getSoundPlayLayout();
                                if (soundPlayLayout != null) {
                                    soundPlayLayout.stopPlay();
                                }
                            }
                        });
                    }

                    @Override
                    public void onStopClick() {
                        // Stopping resets the playing flag and progress before halting the shared
                        // player.
                        audioInfo.setPlaying(false);
                        audioInfo.setProgress(0);
                        AudioPlayer.getInstance().stopPlay();
                    }
                });
            } else {
                // Removing the listener keeps a recycled layout from playing an earlier message's
                // audio.
                iMessageHolder.getSoundPlayLayout().setVisibility(View.GONE);
                iMessageHolder.getSoundPlayLayout().setOnSoundPlayClickListener(null);
            }

            // The quote block needs both a positive referenced id and a loaded referenced message.
            if (msg.getRefMsgID() > 0 && msg.getRefMsg() != null) {
                iMessageHolder.getRefLl().setVisibility(View.VISIBLE);
                iMessageHolder.getRefLl().setOnClickListener(view -> {
                    if (mOnMessageClickListener != null) {
                        mOnMessageClickListener.onRefClick(msg, position);
                    }
                });

                iMessageHolder.getRefLl().setOnLongClickListener(view -> {
                    if (mOnMessageClickListener != null) {
                        mOnMessageClickListener.onLongClick(msg, position, iMessageHolder.getWrapperLl());
                    }
                    return false;
                });

                // The quoted message's text, image and voice are each bound below; more than one
                // can show, and each is hidden when it does not apply.
                Message ref = msg.getRefMsg();

                // ref name
                String name = (msg.getRefUserID() == mActivity.getSelf().getUserID() ? "我" : ref.getNickname()) + "   " + ref.getSendTime();
                // The quote header reads "我" when the quoted user id equals the signed-in user's
                // id, otherwise the quoted nickname, then three spaces and the quoted send time.
                iMessageHolder.getRefNameTv().setText(name);

                // Quoted text shows for revoked messages, with a fixed notice, and for text
                // messages; it is capped at 60% of screen width.
                if (ref.isRevoked() || ref.getMsgType() == 1) {
                    // ref text
                    iMessageHolder.getRefTextTv().setMaxWidth(MeasureHelper.getInstance().getScreenWidth() * 3 / 5);
                    iMessageHolder.getRefTextTv().setVisibility(View.VISIBLE);
                    if (ref.isRevoked()) {
                        iMessageHolder.getRefTextTv().setText("此消息已被撤回");
                    } else if (ref.getAtUserID() > 0 && !TextUtils.isEmpty(ref.getAtUserNickname())) {
                        SpannableString ss = new SpannableString("@" + ref.getAtUserNickname() + " " + ref.getText());
                        iMessageHolder.getRefTextTv().setText(ss);
                    } else if (ref.isAtAll()) {
                        SpannableString ss = new SpannableString("@全体成员 " + ref.getText());
                        iMessageHolder.getRefTextTv().setText(ss);
                    } else {
                        iMessageHolder.getRefTextTv().setText(ref.getText());
                    }

                    iMessageHolder.getRefTextTv().setOnClickListener(view -> {
                        if (mOnMessageClickListener != null) {
                            mOnMessageClickListener.onRefClick(msg, position);
                        }
                    });
                    iMessageHolder.getRefTextTv().setOnLongClickListener(view -> {
                        if (mOnMessageClickListener != null) {
                            mOnMessageClickListener.onLongClick(msg, position, iMessageHolder.getWrapperLl());
                        }
                        return false;
                    });
                } else {
                    iMessageHolder.getRefTextTv().setVisibility(View.GONE);
                    iMessageHolder.getRefTextTv().setText("");
                }


                if (!ref.isRevoked() && ref.getMsgType() == 2 && ref.getImageList().size() > 0) {
                    // ref image
                    ImageInfo imageInfo = ref.getImageList().get(0);
                    // Quoted images are smaller than main images, 30% of width for landscape and
                    // 25% otherwise, with the same 4:3 height cap.
                    ViewGroup.LayoutParams lp1 = iMessageHolder.getRefImageIv().getLayoutParams();

                    int w, h;
                    if (imageInfo.getWidth() > imageInfo.getHeight()) {
                        w = MeasureHelper.getInstance().getScreenWidth() * 3 / 10;
                    } else {
                        w = MeasureHelper.getInstance().getScreenWidth() / 4;
                    }
                    if (imageInfo.getHeight() * 3 > imageInfo.getWidth() * 4) {
                        h = w * 4 / 3;
                    } else {
                        h = w * imageInfo.getHeight() / imageInfo.getWidth();
                    }
                    lp1.width = w;
                    lp1.height = h;
                    iMessageHolder.getRefImageIv().setLayoutParams(lp1);

                    // Quoted images are always fetched by URL, cached under the "ref_image" key.
                    if (iMessageHolder instanceof LeftMessageHolder) {
                        ((LeftMessageHolder) iMessageHolder).cache("ref_image", imageInfo.getUrl(), cacheFile -> {
                            new MessageImageDownloader(mActivity, cacheFile).applyImageIv(iMessageHolder.getRefImageIv()).run();
                        });
                    }

                    if (iMessageHolder instanceof RightMessageHolder) {
                        ((RightMessageHolder) iMessageHolder).cache("ref_image", imageInfo.getUrl(), cacheFile -> {
                            new MessageImageDownloader(mActivity, cacheFile).applyImageIv(iMessageHolder.getRefImageIv()).run();
                        });
                    }

                    iMessageHolder.getRefImageIv().setVisibility(View.VISIBLE);
                    iMessageHolder.getRefImageIv().setOnClickListener(view -> {
                        if (mOnMessageClickListener != null) {
                            mOnMessageClickListener.onImageClick(msg, position, 1);
                        }
                    });
                    iMessageHolder.getRefImageIv().setOnLongClickListener(view -> {
                        if (mOnMessageClickListener != null) {
                            mOnMessageClickListener.onLongClick(msg, position, iMessageHolder.getWrapperLl());
                        }
                        return true;
                    });
                } else {
                    iMessageHolder.getRefImageIv().setVisibility(View.GONE);
                }

                // ref audio
                msg.setRefSoundPlayLayout(iMessageHolder.getRefSoundPlayLayout());
                // Same pattern as the main voice view, but flagged as the quoted one and stored
                // through setRefSoundPlayLayout.
                iMessageHolder.getRefSoundPlayLayout().setInRef(true, iMessageHolder instanceof LeftMessageHolder);
                // Plays the quoted message's first audio, with the same stop-others, progress and
                // completion handling as the main voice view.
                if (!ref.isRevoked() && ref.getMsgType() == 3 && ref.getAudioList().size() > 0) {
                    iMessageHolder.getRefSoundPlayLayout().setVisibility(View.VISIBLE);
                    AudioInfo audioInfo = ref.getAudioList().get(0);
                    AudioDownloader audioDownloader = new AudioDownloader(mActivity, audioInfo);
                    audioDownloader.applySoundPlayLayout(iMessageHolder.getRefSoundPlayLayout()).run();
                    iMessageHolder.getRefSoundPlayLayout().setOnSoundPlayClickListener(new SoundPlayLayout.IOnSoundPlayClickListener() {
                        @Override
                        public void onPlayClick() {
                            if (mStopPlayingAudioHandler != null) {
                                mStopPlayingAudioHandler.stopPlayingAudio();
                            }
                            audioInfo.setPlaying(true);
                            audioInfo.setProgress(0);
                            AudioPlayer.getInstance().startPlay(audioInfo.getPath(), new AudioPlayer.Callback() {
                                @Override
                                public void onProgress(int progress) {
                                    audioInfo.setProgress(progress);
                                    SoundPlayLayout refSoundPlayLayout = msg.getRefSoundPlayLayout();
                                    if (refSoundPlayLayout != null) {
                                        // Same countdown as above: seconds of duration minus
                                        // progress, never below zero.
                                        int remain = audioInfo.getDuration() / 1000 - progress;
                                        remain = remain < 0 ? 0 : remain;
                                        refSoundPlayLayout.setDuration(remain + "''");
                                    }
                                }

                                @Override
                                public void onCompletion(boolean success) {
                                    audioInfo.setPlaying(false);
                                    audioInfo.setProgress(0);
                                    SoundPlayLayout refSoundPlayLayout = msg.getRefSoundPlayLayout();
                                    if (refSoundPlayLayout != null) {
                                        refSoundPlayLayout.stopPlay();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onStopClick() {
                            audioInfo.setPlaying(false);
                            audioInfo.setProgress(0);
                            AudioPlayer.getInstance().stopPlay();
                        }
                    });

                    // long click
                    iMessageHolder.getRefSoundPlayLayout().getMainRl().setOnLongClickListener(view -> {
                        if (mOnMessageClickListener != null) {
                            mOnMessageClickListener.onLongClick(msg, position, iMessageHolder.getWrapperLl());
                        }
                        return true;
                    });
                } else {
                    // Hides the quoted voice view and drops its listener so recycled views do not
                    // replay stale audio.
                    iMessageHolder.getRefSoundPlayLayout().setVisibility(View.GONE);
                    iMessageHolder.getRefSoundPlayLayout().setOnSoundPlayClickListener(null);
                }

            } else {
                // Without a quote the whole block is hidden and its click listener removed.
                iMessageHolder.getRefLl().setVisibility(View.GONE);
                iMessageHolder.getRefLl().setOnClickListener(null);
            }

            // Image and voice bubbles have no text span to hold a mention, so the @ label goes in
            // its own view; text bubbles already carry it inline.
            if (msg.getMsgType() == 2 || msg.getMsgType() == 3) {
                if (msg.getAtUserID() > 0 && !TextUtils.isEmpty(msg.getAtUserNickname())) {
                    iMessageHolder.getAtTv().setVisibility(View.VISIBLE);
                    String atTxt = "@" + msg.getAtUserNickname();
                    iMessageHolder.getAtTv().setText(atTxt);
                } else if (msg.isAtAll()) {
                    iMessageHolder.getAtTv().setVisibility(View.VISIBLE);
                    iMessageHolder.getAtTv().setText("@全体成员");
                } else {
                    iMessageHolder.getAtTv().setVisibility(View.GONE);
                }
            } else {
                iMessageHolder.getAtTv().setVisibility(View.GONE);
            }

            // Send status: sending shows the progress bar, failure shows the resend icon wired to
            // onResendClick, and anything else hides all three; each view may be absent, hence the
            // null checks.
            if (msg.isSending()) {
                if (iMessageHolder.getStatusRl() != null) {
                    iMessageHolder.getStatusRl().setVisibility(View.VISIBLE);
                }
                if (iMessageHolder.getSendingPb() != null) {
                    iMessageHolder.getSendingPb().setVisibility(View.VISIBLE);
                }
                if (iMessageHolder.getResendIv() != null) {
                    iMessageHolder.getResendIv().setVisibility(View.GONE);
                }
            } else if (msg.isSendFail()) {
                if (iMessageHolder.getStatusRl() != null) {
                    iMessageHolder.getStatusRl().setVisibility(View.VISIBLE);
                }
                if (iMessageHolder.getSendingPb() != null) {
                    iMessageHolder.getSendingPb().setVisibility(View.GONE);
                }
                if (iMessageHolder.getResendIv() != null) {
                    iMessageHolder.getResendIv().setVisibility(View.VISIBLE);
                    iMessageHolder.getResendIv().setOnClickListener(view -> {
                        if (mOnMessageClickListener != null) {
                            mOnMessageClickListener.onResendClick(msg, position);
                        }
                    });
                }
            } else {
                if (iMessageHolder.getStatusRl() != null) {
                    iMessageHolder.getStatusRl().setVisibility(View.GONE);
                }
                if (iMessageHolder.getSendingPb() != null) {
                    iMessageHolder.getSendingPb().setVisibility(View.GONE);
                }
                if (iMessageHolder.getResendIv() != null) {
                    iMessageHolder.getResendIv().setVisibility(View.GONE);
                }
            }
        } else {
            // Revoked messages and types other than 1, 2 and 3 hide the body and show only the
            // grey event line.
            iMessageHolder.getBodyLl().setVisibility(View.GONE);
            iMessageHolder.getEventTv().setVisibility(View.VISIBLE);
            iMessageHolder.getEventTv().setTextColor(mActivity.getResources().getColor(R.color.sub_content));
            // An empty listener keeps the event line clickable so taps on it are taken by the line
            // itself.
            iMessageHolder.getEventTv().setOnClickListener(v -> {

            });

            // Only revoked messages set text here: "你撤回了一条消息" for own messages, otherwise the
            // sender's nickname followed by the notice, with the line's vertical margins cleared.
            if (msg.isRevoked()) {
                String notice = msg.isSelf() ? "你撤回了一条消息" : msg.getNickname() + "撤回了一条消息";
                iMessageHolder.getEventTv().setText(notice);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iMessageHolder.getEventTv().getLayoutParams();
                lp.topMargin = 0;
                lp.bottomMargin = 0;
                iMessageHolder.getEventTv().setLayoutParams(lp);
            }
        }
    }

    /**
     * Gives the first message row, at position 1, the larger top margin and sets zero elsewhere,
     * since recycled views may keep an old margin.
     */
    private void setItemTopMarginByPosition(View root, int position) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) root.getLayoutParams();
        if (position <= 1) {
            lp.topMargin = mActivity.getResources().getDimensionPixelOffset(R.dimen.h_message_total_margin_bottom);
        } else {
            lp.topMargin = 0;
        }
        root.setLayoutParams(lp);
    }

    /**
     * Hides the timestamp when this message was sent less than five minutes after the previous
     * one; position 1 always shows it.
     */
    private void setItemTimeByPosition(TextView timeTv, Message msg, int position) {
        boolean gone = false;
        // Positions 0 and 1 are the header and first message, so comparison only starts at
        // position 2, against the message one row above.
        if (position > 1) {
            Message theFirst = getItem(position - 1);

            if (theFirst != null) {
                // Send times are in milliseconds: 10:00:00 then 10:03:00 gives 180000, under
                // 300000, so the time is hidden; 10:06:00 would show it. A negative gap also hides
                // it.
                long span = msg.getSendTimeMls() - theFirst.getSendTimeMls();
                if (span < 300 * 1000) {
                    gone = true;
                }
            }
        }

        if (gone) {
            timeTv.setVisibility(View.GONE);
            timeTv.setText("");
        } else {
            timeTv.setVisibility(View.VISIBLE);
            timeTv.setText(msg.getSendTime());
        }
    }

    /**
     * Loads the avatar through the holder's cache under the "face" key and wires tap and long
     * press to the user callbacks.
     */
    private void setItemFace(AbstractCacheHolder holder, ImageView faceIv, Message msg, int position) {
        holder.cache("face", msg.getFaceUrl(), cacheFile -> {
            new UserFaceDownloader(mActivity, cacheFile).applyImageIv(faceIv).run();
        });

        faceIv.setOnClickListener(view -> {
            if (mOnMessageClickListener != null) {
                mOnMessageClickListener.onUserClick(msg, position);
            }
        });

        // Returns true so the long press on the face is consumed.
        faceIv.setOnLongClickListener(view -> {
            if (mOnMessageClickListener != null) {
                mOnMessageClickListener.onUserLongClick(msg, position);
            }
            return true;
        });
    }

    /**
     * The nickname long press returns false, unlike the face, so the event is not consumed.
     */
    private void setItemNickname(TextView nameTv, Message msg, int position) {
        nameTv.setText(msg.getNickname());

        nameTv.setOnClickListener(view -> {
            if (mOnMessageClickListener != null) {
                mOnMessageClickListener.onUserClick(msg, position);
            }
        });

        nameTv.setOnLongClickListener(view -> {
            if (mOnMessageClickListener != null) {
                mOnMessageClickListener.onUserLongClick(msg, position);
            }
            return false;
        });
    }

    /**
     * Shows "点赞" as the label when there are no likes, otherwise a count formatted by
     * NumberCountUtil; liked messages get the liked colour and icon.
     */
    private void setItemLikeStatus(ImageView likeIv, TextView likeCountTv, Message msg, int position) {
        if (msg.getLikeCount() <= 0) {
            likeCountTv.setText("点赞");
        } else {
            likeCountTv.setText(NumberCountUtil.formatCount(msg.getLikeCount()));
        }

        if (msg.isLiked()) {
            likeCountTv.setTextColor(mActivity.getResources().getColor(R.color.ar_liked));
            likeIv.setBackgroundResource(R.drawable.ar_liked_message);
        } else {
            likeCountTv.setTextColor(mActivity.getResources().getColor(R.color.sub_content));
            likeIv.setBackgroundResource(R.drawable.ar_like_message);
        }

        likeIv.setOnClickListener(view -> {
            if (mOnMessageClickListener != null) {
                mOnMessageClickListener.onLikeClick(msg, position);
            }
        });
    }

    /**
     * The cast means this adapter must be attached to a MessageRecyclerView, or a
     * ClassCastException is thrown here.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecycler = (MessageRecyclerView) recyclerView;
    }

    /**
     * Shows the header spinner only if no load is running and older messages are not exhausted;
     * the header at position 0 is rebound to reflect the flag.
     */
    public void startBackwardLoading() {
        if (!mLoading && !mUpExhausted) {
            mLoading = true;
            notifyItemChanged(0);
        }
    }

    /**
     * Does nothing if no load is running, otherwise clears the flag and rebinds the header to hide
     * the spinner.
     */
    public void stopBackwardLoading() {
        if (!mLoading) {
            return;
        }

        mLoading = false;
        notifyItemChanged(0);
    }

    /**
     * Clears mLoading at once but applies the notification 300 ms later through the RecyclerView;
     * type 2 means new messages at the end, 3 means one changed message at index number, 1 means a
     * refresh around index number, and other values only clear the flag.
     */
    public void notifyDataSourceChanged(int type, int number) {
        mLoading = false;
        mRecycler.postDelayed(() -> {
            // For type 3 the changed index is turned into a position by adding one for the header.
            if (type == 2) {
                // number表示新增的消息数目
                int startPosition = getItemCount() - number;
                // In backward mode with 10 messages, getItemCount is 11, so number 3 gives
                // positions 8 to 10, the last three messages, passed on to the new-message
                // handler.
                int endPosition = getItemCount() - 1;
                notifyItemRangeInserted(startPosition, number);
                if (mNewReceivedHandler != null) {
                    mNewReceivedHandler.handleNewMessage(startPosition, endPosition);
                }
            } else if (type == 3) {
                // number表示更新的消息在list中的索引
                notifyItemChanged(number + 1);
            } else if (type == 1) {
                // number表示更新的消息在list中的索引
                notifyItemChanged(0);
                // Scrolls and rebinds only when number is below the last position; the header at 0
                // was refreshed just above.
                if (number < getItemCount() - 1) {
                    mRecycler.scrollToPositionWithOffset(number);
                    notifyItemChanged(number + 1);
                }
                // Rebinds every message row, positions 1 through the list size, so times and
                // margins match the new order.
                notifyItemRangeChanged(1, mDataSource.size());
            }
        }, 300L);
    }

    /**
     * Only asks the handler to load older messages; the loading flag is set through
     * startBackwardLoading instead.
     */
    public void startBackwardLoad() {
        if (mBackwardMessageLoadHandler != null) {
            mBackwardMessageLoadHandler.backwardLoadMore();
        }
    }

    public void startForwardLoad() {
        // Skipped while any load runs or the forward end is exhausted; the last position is the
        // footer in two-way mode and is rebound to show the change.
        if (!mLoading && !mDownExhausted) {
            if (mForwardLoadMessageHandler != null) {
                mLoading = true;
                notifyItemChanged(getItemCount() - 1);
                mForwardLoadMessageHandler.forwardLoadMore();
            } else {
                // With no forward handler there is nothing to load, so the end is marked exhausted
                // and the footer shows that instead.
                mDownExhausted = true;
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Only stores the flag; the footer picks it up on its next bind.
     */
    public void setEmptyFooted(boolean emptyFooted) {
        mEmptyFooted = emptyFooted;
    }

    public boolean isUpExhausted() {
        return mUpExhausted;
    }

    /**
     * Only stores the flag, which startBackwardLoading checks before showing the spinner.
     */
    public void setUpExhausted(boolean upExhausted) {
        mUpExhausted = upExhausted;
    }

    public boolean isDownExhausted() {
        return mDownExhausted;
    }

    /**
     * Only stores the flag, read by startForwardLoad and passed to the footer on bind.
     */
    public void setDownExhausted(boolean downExhausted) {
        mDownExhausted = downExhausted;
    }

    /**
     * Replaces the whole list, clears the loading flag and rebinds everything; the size listener
     * is called only when callback is true.
     */
    public void setDataSource(List<Message> messageList, boolean callback) {
        mLoading = false;
        mDataSource.clear();
        mDataSource.addAll(messageList);
        notifyDataSetChanged();
        // The size passed is the message count, not the item count with header or footer.
        if (callback && mOnMessageSizeChangedListener != null) {
            mOnMessageSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    // 追加消息
    public void appendData(List<Message> messageList) {
        // 去重
        for (int i = messageList.size() - 1; i >= 0; i--) {
            // Walks the incoming list from the end so that remove(i) cannot shift entries not yet
            // checked; it edits the caller's list in place.
            boolean exist = false;
            for (Message message : mDataSource) {
                // Duplicates are detected only against messages already shown, by message ID;
                // repeats within the incoming list itself stay.
                if (message.getMessageID() == messageList.get(i).getMessageID()) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                messageList.remove(i);
            }
        }
        // New messages always go after the existing ones; size is the index of the first one
        // added.
        int size = mDataSource.size();
        mDataSource.addAll(size, messageList);
        mLoading = false;

        // getPositionFromIndex returns the index unchanged, so the insert is reported at position
        // size.
        int pos = getPositionFromIndex(size);
        notifyItemRangeInserted(pos, messageList.size());
        // Rebinds from the insert point to the end so timestamps and margins that depend on the
        // previous row are recalculated.
        notifyItemRangeChanged(pos, getItemCount() - size);
        // Rebinds the last row, the footer in two-way mode, so it can show the new loading and
        // exhausted state.
        notifyItemChanged(getItemCount() - 1);
        if (mOnMessageSizeChangedListener != null) {
            mOnMessageSizeChangedListener.onSizeChanged(mDataSource.size());
        }
    }

    /**
     * Maps an adapter position to its message, or null for the header, for out-of-range positions
     * in two-way mode, and when the list is empty.
     */
    public Message getItem(int position) {
        // In backward mode there is no footer, so only the low end is checked; a position past the
        // list would throw from get.
        if (mMode == MODE_BACKWARD) {
            if (position <= 0 || mDataSource.size() == 0) {
                return null;
            }

            return mDataSource.get(position - 1);
        }

        // Two-way mode also rejects position size + 1, the footer, and anything beyond it.
        if (position <= 0 || position >= mDataSource.size() + 1 || mDataSource.size() == 0) {
            return null;
        }

        return mDataSource.get(position - 1);
    }

    // 依据position来获取最接近的可获取元素
    public Message getMostClosedItem(int position) {
        // Clamps the position into the list: with 5 messages, position 3 gives index 2, position 0
        // or below gives the first and position 7 gives the last; only an empty list returns null.
        if (position > 0 && position <= mDataSource.size()) {
            return mDataSource.get(position - 1);
        }

        if (position <= 0 && mDataSource.size() > 0) {
            return mDataSource.get(0);
        }

        if (position > mDataSource.size() && mDataSource.size() > 0) {
            return mDataSource.get(mDataSource.size() - 1);
        }

        return null;
    }

    /**
     * Returns the live list, so callers that change it must notify the adapter themselves.
     */
    public List<Message> getDataSource() {
        return mDataSource;
    }

    /**
     * Returns the index as is; appendData relies on it to choose the position it reports as
     * inserted.
     */
    public int getPositionFromIndex(int index) {
        return index;
    }

    @Override
    public int getItemCount() {
        // Backward mode always has the header row, even with no messages, so the count is never
        // below 1.
        if (mMode == MODE_BACKWARD) {
            return mDataSource != null ? mDataSource.size() + 1 : 1;
        }

        // Two-way mode adds a header and footer only when there are messages; an empty list shows
        // no rows at all.
        return mDataSource != null && mDataSource.size() > 0 ? mDataSource.size() + 2 : 0;
    }

    @Override
    public long getItemId(int position) {
        // The header and footer get fixed negative ids; messages use their message ID, which
        // stable ids need to be unique.
        if (position == 0) {
            return -100;
        }

        if ((mMode == MODE_TWO_WAY) && (position == getItemCount() - 1)) {
            return -200;
        }

        return mDataSource.get(position - 1).getMessageID();
    }

    /**
     * Position 0 is always the header, the last position is the footer in two-way mode, and every
     * other row is typed by its message.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }

        if ((mMode == MODE_TWO_WAY) && (position == getItemCount() - 1)) {
            return VIEW_TYPE_FOOTER;
        }

        Message msg = mDataSource.get(position - 1);
        // 32: 事件消息
        if (msg.getMsgType() == 32) {
            return VIEW_TYPE_EVENT;
        }

        // 10: 订单消息
        if (msg.getMsgType() == 10) {
            // Type 32 is an event row and type 10 an order card; order cards and ordinary bubbles
            // are placed right for own messages and left for others.
            if (msg.isSelf()) {
                return VIEW_TYPE_ORDER_RIGHT;
            } else {
                return VIEW_TYPE_ORDER_LEFT;
            }
        }

        return msg.isSelf() ? VIEW_TYPE_RIGHT : VIEW_TYPE_LEFT;
    }

    /**
     * Without this listener every tap and long press in the list is ignored, since each handler
     * checks for null.
     */
    public void setOnMessageClickListener(IOnMessageClickListener onMessageClickListener) {
        this.mOnMessageClickListener = onMessageClickListener;
    }

    /**
     * Called before any audio starts playing, so the host can stop other playback first.
     */
    public void setStopPlayingAudioHandler(IStopPlayingAudioHandler stopPlayingAudioHandler) {
        this.mStopPlayingAudioHandler = stopPlayingAudioHandler;
    }

    /**
     * Receives the first and last positions, both inclusive, of messages added through
     * notifyDataSourceChanged with type 2.
     */
    private INewReceivedHandler mNewReceivedHandler;

    public void setNewReceivedHandler(INewReceivedHandler newReceivedHandler) {
        this.mNewReceivedHandler = newReceivedHandler;
    }

    /**
     * The handler called by startBackwardLoad to fetch older messages.
     */
    public void setBackwardMessageLoadHandler(IBackwardMessageLoadHandler backwardMessageLoadHandler) {
        this.mBackwardMessageLoadHandler = backwardMessageLoadHandler;
    }

    /**
     * If this stays null, startForwardLoad marks the forward end exhausted instead of loading.
     */
    public void setForwardLoadMessageHandler(IForwardLoadMessageHandler forwardLoadMessageHandler) {
        this.mForwardLoadMessageHandler = forwardLoadMessageHandler;
    }

    /**
     * Receives the message count after setDataSource with callback true and after every
     * appendData.
     */
    public void setOnMessageSizeChangedListener(IOnMessageSizeChangedListener onMessageSizeChangedListener) {
        this.mOnMessageSizeChangedListener = onMessageSizeChangedListener;
    }

    /**
     * Holder for the top row: a loading icon that spins while a backward load runs and is hidden
     * otherwise.
     */
    public static class HeaderHolder extends RecyclerView.ViewHolder {
        private ImageView mLoadingIv;
        private Animation mRotateAnim;
        private boolean mRotating;

        /**
         * Private, so only MessageAdapter creates header holders.
         */
        private HeaderHolder(@NonNull View itemView) {
            super(itemView);
            mLoadingIv = itemView.findViewById(R.id.loading_iv);
        }

        public void startLoading() {
            mLoadingIv.setVisibility(View.VISIBLE);
            startRotate();
        }

        public void endLoading() {
            mLoadingIv.setVisibility(View.GONE);
            endRotate();
        }

        /**
         * The mRotating flag stops a rebind during loading from restarting the spin from the
         * beginning.
         */
        public void startRotate() {
            if (mRotating) {
                return;
            }

            if (mRotateAnim == null) {
                // One turn per second around the icon's centre, repeated forever at constant speed
                // until endRotate cancels it.
                mRotateAnim = new RotateAnimation(0, 360F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                mRotateAnim.setDuration(1000L);
                mRotateAnim.setRepeatCount(Animation.INFINITE);
                mRotateAnim.setInterpolator(new LinearInterpolator());
                mRotateAnim.setFillAfter(true);//设置为true，停在动画结束位置
            }
            mLoadingIv.startAnimation(mRotateAnim);
            mRotating = true;
        }

        /**
         * Cancels and clears the animation and drops it, so the next startRotate builds a fresh
         * one; safe to call when nothing is spinning.
         */
        public void endRotate() {
            if (mRotateAnim != null) {
                mRotateAnim.cancel();
            }

            mLoadingIv.clearAnimation();
            mLoadingIv.invalidate();
            mRotateAnim = null;
            mRotating = false;
        }
    }

    /**
     * Implemented by the host to halt whatever audio is playing before a new clip starts.
     */
    public interface IStopPlayingAudioHandler {
        void stopPlayingAudio();
    }

    /**
     * All callbacks receive the message and its adapter position at bind time.
     */
    public interface IOnMessageClickListener {
        void onTapClick(Message message, int position);

        void onUserClick(Message message, int position);

        void onUserLongClick(Message message, int position);

        /**
         * type is 0 for the message's own image and 1 for the image in its quote.
         */
        void onImageClick(Message message, int position, int type);

        void onRefClick(Message message, int position);

        void onLikeClick(Message message, int position);

        /**
         * wrapperLl is always the bubble's wrapper view, whichever part was long-pressed.
         */
        void onLongClick(Message message, int position, LinearLayout wrapperLl);

        void onResendClick(Message message, int position);

        void onOrderPayClick(Message message, int position, Order order);

        void onOrderRefundClick(Message message, int position, Order order);

        void onOrderFavourClick(Message message, int position, Order order);
    }

    /**
     * start and end are adapter positions, not list indexes.
     */
    public interface INewReceivedHandler {
        void handleNewMessage(int start, int end);
    }

    /**
     * Asked to fetch older messages; the result is expected back through setDataSource or
     * notifyDataSourceChanged.
     */
    public interface IBackwardMessageLoadHandler {
        void backwardLoadMore();
    }

    /**
     * Asked to fetch newer messages after startForwardLoad has set the loading flag.
     */
    public interface IForwardLoadMessageHandler {
        void forwardLoadMore();
    }

    /**
     * newSize counts messages only, excluding header and footer rows.
     */
    public interface IOnMessageSizeChangedListener {
        void onSizeChanged(int newSize);
    }
}
