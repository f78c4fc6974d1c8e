/*
 * Drives the chat screens as a signed-in user: a private chat and a post's group chat, sending
 * image and voice through uploads, per-message actions, and paging older history. Each test first
 * seeds the servers' chat state, then signs in through ChatSteps and opens a chat from the list.
 * It acts through clicks and touches and waits with AppHost.await on server records, socket
 * frames, toasts or the adapter's data. Texts carry a nanoTime tag because the servers keep their
 * data for the whole JVM.
 */
package com.fenlavik.qaapp.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenlavik.qaapp.AppHost;
import com.fenlavik.qaapp.R;
import com.fenlavik.qaapp.chat.article_group.info.ArticleGroupInfoActivity;
import com.fenlavik.qaapp.chat.conversation.ContactInfoActivity;
import com.fenlavik.qaapp.chat.conversation.ReportUserActivity;
import com.fenlavik.qaapp.chat.message.audio.SoundRecordLayout;
import com.fenlavik.qaapp.chat.message.base.AudioInfo;
import com.fenlavik.qaapp.chat.message.base.Message;
import com.fenlavik.qaapp.chat.message.list.MessageAdapter;
import com.fenlavik.qaapp.chat.message.list.MessageRecyclerView;
import com.fenlavik.qaapp.chat.message.list.WebActivity;
import com.fenlavik.qaapp.image.select.PreviewAlbumActivity;
import com.fenlavik.qaapp.image.select.SelectAlbumActivity;
import com.fenlavik.qaapp.main.MainActivity;
import com.fenlavik.qaapp.utils.AudioPlayer;
import com.fenlavik.qaapp.utils.MeasureHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.ChatState;
import standin.OssServer;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Scans every JSON frame the server's chat socket got from the app for one with this
     * action_type and group_id; optInt and optLong give 0 for missing keys, so frames without them
     * never match.
     */
    private static boolean received(int action, long groupId) {
        for (JSONObject o : AppHost.server.chat.socket.received()) {
            if (o.optInt("action_type") == action && o.optLong("group_id") == groupId) return true;
        }
        return false;
    }

    /**
     * The adapter's backing list, which holds messages only and can include rows not yet laid out.
     */
    private static List<Message> messages(ChatActivity chat) {
        return ((MessageAdapter) ((MessageRecyclerView) chat.findViewById(R.id.message_recycler)).getAdapter()).getDataSource();
    }

    // Job 19: private chat (history, send, live reply read at once, @, quote, title, duplicate screen) and a post's group chat.
    @Test
    public void chatPrivatelyAndInAPost() throws Exception {
        String tag = " " + System.nanoTime();
        AppHost.startServers();
        // Sent before sign-in, so it must arrive as history when the chat opens, not live.
        long group = AppHost.server.chat.sendText(10004, 10005, "管理员你好，账号申诉找谁？" + tag).group.id;
        MainActivity main = ChatSteps.login(10005);
        ChatActivity chat = ChatSteps.chatFromList(main, "赵同学");
        View list = chat.findViewById(R.id.message_recycler);
        ChatSteps.row(list, "账号申诉找谁？" + tag);
        // The socket reports user 10005 active in the group once the open chat has registered
        // itself there.
        AppHost.await("entered", () -> AppHost.server.chat.socket.isActive(10005, 1, group));
        // Opening the chat must have reported it read, so the server's unread count is back to 0.
        assertEquals(0, ChatSteps.conv(10005, group).getInt("unread_count"));

        ChatSteps.send(chat, "在“我的-联系我们”里提交" + tag);
        AppHost.await("sent", () -> ("在“我的-联系我们”里提交" + tag).equals(ChatSteps.last(group).text));
        // Snapshot before the live reply: a later count above it shows the open chat reported the
        // reply read without any user action.
        int reads = AppHost.server.hits("/chat/read_conversation");
        ChatState.MsgRec reply = AppHost.server.chat.sendText(10004, 10005, "好的谢谢" + tag);
        ChatSteps.row(list, "好的谢谢" + tag);
        AppHost.await("read at once", () -> AppHost.server.hits("/chat/read_conversation") > reads);
        assertEquals(0, ChatSteps.conv(10005, group).getInt("unread_count"));

        // The mention action on the reply prefills the input, so the next send carries atUserId
        // 10004 and shows the name in front of the text.
        ChatSteps.messageAction(chat, "好的谢谢" + tag, R.id.at_layout);
        ChatSteps.send(chat, "不客气" + tag);
        AppHost.await("@ sent", () -> ChatSteps.last(group).atUserId == 10004);
        ChatSteps.row(list, "@赵同学 不客气" + tag);
        ChatSteps.messageAction(chat, "好的谢谢" + tag, R.id.ref_layout);
        ChatSteps.send(chat, "有事再找我" + tag);
        // The quote action ties the sent message to the reply's server id.
        AppHost.await("quote sent", () -> ChatSteps.last(group).refMsgId == reply.id);

        AppHost.click(chat.findViewById(R.id.action_iv));
        ContactInfoActivity contact = AppHost.next(ContactInfoActivity.class);
        ChatSteps.shows(contact.getWindow().getDecorView(), "赵同学");

        // Opening the same chat from the list again finishes the older screen, so only one screen
        // of the conversation stays.
        ChatActivity again = ChatSteps.chatFromList(main, "赵同学");
        AppHost.await("older screen of the same chat closed", chat::isFinishing);
        AppHost.click(again.findViewById(R.id.back_iv));
        // Pressing back in the new screen must send the socket frame with action 3 for this group.
        AppHost.await("left the chat", () -> received(3, group));

        ChatState.GroupRec post = ChatSteps.newPost(10002, "线代特征值怎么求最快" + tag);
        // User 10005 writes into the post so it appears in 10005's conversation list under the
        // post's title.
        AppHost.server.chat.sendToArticleGroup(10005, post.id, "先求特征多项式" + tag);
        ChatActivity postChat = ChatSteps.chatFromList(main, "线代特征值怎么求最快" + tag);
        assertEquals("回复帖子", ((TextView) postChat.findViewById(R.id.title_tv)).getText().toString());
        ChatSteps.send(postChat, "再解方程" + tag);
        AppHost.await("sent to the post", () -> ("再解方程" + tag).equals(ChatSteps.last(post.id).text));
        AppHost.click(postChat.findViewById(R.id.action_iv));
        // Default -1 makes a missing extra fail the comparison rather than pass by chance.
        assertEquals(post.id, AppHost.next(ArticleGroupInfoActivity.class).getIntent().getLongExtra("group_id", -1));
    }

    // Job 20: an image from the album and a recorded voice go up to OSS and are sent as messages.
    @Test
    public void sendImageAndVoice() throws Exception {
        AppHost.startServers();
        long group = AppHost.server.chat.sendText(10005, 10002, "林学姐，能发下简历模板吗 " + System.nanoTime()).group.id;
        MainActivity main = ChatSteps.login(10002);
        // Granted before the panel opens so neither the album nor the recorder stops at a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = ChatSteps.chatFromList(main, "平台管理员");

        File image = new File(chat.getCacheDir(), "resume.png");
        // A 60 by 40 PNG whose bytes are compared after the upload.
        byte[] png = OssServer.placeholderPng(60, 40, 0x3366cc);
        Files.write(image.toPath(), png);
        AppHost.click(chat.findViewById(R.id.aiv_open_panel));
        AppHost.await("panel", () -> chat.findViewById(R.id.fl_function_panel).isShown());
        AppHost.click(chat.findViewById(R.id.layout_1).findViewById(R.id.root_ll));
        SelectAlbumActivity album = AppHost.next(SelectAlbumActivity.class);
        // The album's result is handed to the chat directly with the picked path, as the album
        // would return it, without driving the album's UI.
        Intent picked = new Intent().putExtra("ticked_image_path_list", new ArrayList<>(List.of(image.getPath())));
        shadowOf(chat).receiveResult(album.getIntent(), Activity.RESULT_OK, picked);
        AppHost.await("image sent", () -> ChatSteps.last(group).msgType == ChatState.MSG_IMAGE);
        String imageKey = ChatSteps.last(group).images.getJSONObject(0).getString("url");
        // The object key carries the sender's id, here 10002.
        assertTrue(imageKey.startsWith("image/message/Message_10002_"));
        // The bytes stored in the bucket must equal the file picked, proving the upload read that
        // file unchanged.
        assertArrayEquals(png, AppHost.oss.get(OssServer.DEFAULT_BUCKET, imageKey));

        AppHost.click(chat.findViewById(R.id.audio_iv));
        AppHost.settle(300);
        SoundRecordLayout recorder = ChatSteps.popup().findViewById(R.id.sound_record_layout);
        // Touch point: horizontal middle of the screen, and halfway up the record area at the
        // screen's bottom, inside the record layout.
        float x = MeasureHelper.getInstance().getScreenWidth() / 2f;
        float y = MeasureHelper.getInstance().getScreenHeight() - chat.getResources().getDimensionPixelOffset(R.dimen.h_sound_record_height) / 2f;
        ChatSteps.touch(recorder, MotionEvent.ACTION_DOWN, x, y);
        byte[] sound = "m4a voice".getBytes();
        // Known bytes at the recorder's output path, written between down and up, so the uploaded
        // object can be compared.
        Files.write(new File(AudioPlayer.getInstance().getAudioRecordPath()).toPath(), sound);
        // About 1.5 s of real time between down and up gives the recording a duration above 0.
        AppHost.settle(1500);
        ChatSteps.touch(recorder, MotionEvent.ACTION_UP, x, y);
        AppHost.await("voice sent", () -> ChatSteps.last(group).msgType == ChatState.MSG_AUDIO);
        JSONObject audio = ChatSteps.last(group).audios.getJSONObject(0);
        assertTrue(audio.getInt("duration") > 0);
        assertArrayEquals(sound, AppHost.oss.get(OssServer.DEFAULT_BUCKET, audio.getString("url")));

        String recorded = AudioPlayer.getInstance().getAudioRecordPath();
        AudioInfo voice = messages(chat).get(messages(chat).size() - 1).getAudioList().get(0);
        // The path starts as the recording path and changes once the message's audio is downloaded
        // for playback.
        AppHost.await("voice downloaded for playing", () -> !recorded.equals(voice.getPath()));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Registers the downloaded file with the media shadow, a 3000 ms duration and no
        // preparation delay, so the player can prepare and reach its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Position size(), one past the last message's index in the data list, is the row of the
        // newest message.
        View row = ((MessageRecyclerView) chat.findViewById(R.id.message_recycler)).getLayoutManager().findViewByPosition(messages(chat).size());
        AppHost.click(row.findViewById(R.id.sound_play_layout).findViewById(R.id.main_rl));
        assertEquals(DataSource.toDataSource(voice.getPath()), players.get(0).getDataSource());
        // END is the media player's state after release, so this waits for playback to finish and
        // the player to be freed.
        AppHost.await("played and released", () -> !voice.isPlaying() && players.get(0).getState() == ShadowMediaPlayer.State.END);
    }

    // Job 21: copy, like, open a link, mute the speaker, report, revoke one's own, preview an image.
    @Test
    public void actOnMessages() throws Exception {
        String tag = " " + System.nanoTime();
        AppHost.startServers();
        ChatState.GroupRec post = ChatSteps.newPost(10001, "高数错题本怎么整理" + tag);
        // A unique URL, so the link span and the row lookups find only this message.
        String link = "https://example.com/notes/" + System.nanoTime();
        ChatState.MsgRec speech = AppHost.server.chat.sendToArticleGroup(10004, post.id, "老师看看我的笔记 " + link);
        MainActivity main = ChatSteps.login(10001);
        ChatActivity chat = ChatSteps.chatFromList(main, "高数错题本怎么整理" + tag);
        View list = chat.findViewById(R.id.message_recycler);

        ChatSteps.messageAction(chat, link, R.id.copy_layout);
        ClipboardManager cm = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the whole message text, link included, on the clipboard.
        assertEquals(speech.text, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        AppHost.click(ChatSteps.row(list, link).findViewById(R.id.like_iv));
        // likedBy lives on the server's message record, so this shows the like reached the server.
        AppHost.await("liked", () -> speech.likedBy.contains(10001L));

        TextView text = ChatSteps.row(list, link).findViewById(R.id.text_tv);
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // The message ends with the link, so the last clickable span is taken as the link's.
        spans[spans.length - 1].onClick(text);
        assertEquals(link, AppHost.next(WebActivity.class).getIntent().getStringExtra("web_url"));

        ChatSteps.messageAction(chat, link, R.id.mute_layout);
        // Muting asks for confirmation in a popup before it reaches the server.
        AppHost.click(ChatSteps.popup().findViewById(R.id.confirm_btn));
        AppHost.await("muted", () -> AppHost.server.chat.isMuted(post, 10004));

        ChatSteps.messageAction(chat, link, R.id.report_layout);
        ReportUserActivity report = AppHost.next(ReportUserActivity.class);
        assertEquals(speech.id, report.getIntent().getLongExtra("message_id", -1));
        // The report screen gets the speaker's id and the message's id from the chosen row.
        assertEquals(10004L, report.getIntent().getLongExtra("user_id", -1));

        ChatSteps.send(chat, "发错了" + tag);
        AppHost.await("sent", () -> ("发错了" + tag).equals(ChatSteps.last(post.id).text));
        // Taken after the await, so this is the server record of the message just sent.
        ChatState.MsgRec mine = ChatSteps.last(post.id);
        ChatSteps.messageAction(chat, "发错了" + tag, R.id.revoke_layout);
        AppHost.await("revoked", () -> mine.revoked);
        assertEquals("撤回成功", ShadowToast.getTextOfLatestToast());

        // Sent through the server so the image arrives in the open chat live.
        ChatSteps.sendImage(10004, post.id, "image/user_face/UserFace_10004_1700000000000_0.png");
        AppHost.await("image shown", () -> messages(chat).get(messages(chat).size() - 1).getMsgType() == ChatState.MSG_IMAGE);
        // Extra settling lets the new row be laid out before its view is looked up.
        AppHost.settle(500);
        View imageRow = ((MessageRecyclerView) list).getLayoutManager().findViewByPosition(messages(chat).size());
        AppHost.click(imageRow.findViewById(R.id.image_iv));
        PreviewAlbumActivity preview = AppHost.next(PreviewAlbumActivity.class);
        // Tapping the image opens the preview with a list of image urls.
        assertNotNull(preview.getIntent().getStringArrayListExtra("image_url_list"));
    }

    // Rule: the message list shows the newest page and loads older pages as the user drags down, until all are loaded.
    @Test
    public void messageListPagesOlderMessages() throws Exception {
        String tag = " " + System.nanoTime();
        AppHost.startServers();
        long group = 0;
        // 25 messages from 10005 to 10003; every send lands in the same private chat, so the last
        // group id names it.
        for (int i = 1; i <= 25; i++) group = AppHost.server.chat.sendText(10005, 10003, "第" + i + "条" + tag).group.id;
        MainActivity main = ChatSteps.login(10003);
        ChatActivity chat = ChatSteps.chatFromList(main, "平台管理员");
        // The first page is at least 20 of the 25, so at least one older page is left to fetch.
        AppHost.await("first page", () -> messages(chat).size() >= 20);
        int shown = messages(chat).size();
        View list = chat.findViewById(R.id.message_recycler);
        ChatSteps.dragDown(list);
        AppHost.await("older page", () -> messages(chat).size() > shown);
        // After one drag the oldest message heads the list, so this page brought in all the rest.
        assertEquals("第1条" + tag, messages(chat).get(0).getText());
        ChatSteps.dragDown(list);
        // A second drag finds no older page and the app reports that with a toast.
        AppHost.await("all loaded", () -> "已经拉取全部消息".equals(ShadowToast.getTextOfLatestToast()));
    }
}
