package standin;

import org.json.JSONObject;

import standin.BackendServer.Req;
import standin.ChatState.ConvRec;
import standin.ChatState.GroupRec;
import standin.State.UserRec;

import static standin.BackendServer.obj;

/**
 * /user/load_contact_info (ContactInfoActivity, the private chat's 聊天信息): the contact's info
 * and the signed-in user's conversation and group with the contact (-1 while they have none).
 */
final class ContactPaths {

    private ContactPaths() {
    }

    static void register(BackendServer s) {
        s.auth("/user/load_contact_info", r -> loadContactInfo(s.chat, r));
    }

    private static JSONObject loadContactInfo(ChatState chat, Req r) throws Exception {
        UserRec contact = r.state.userOrFail(r.lng("contact_user_id"));
        GroupRec g = chat.c2cBetween(r.user.id, contact.id);
        ConvRec c = g == null ? null : chat.conversationOf(r.user.id, g);
        return obj("contact", r.state.userJson(contact, false).getJSONObject("info"),
                "conversation_id", c == null ? -1L : c.id, "group_id", g == null ? -1L : g.id);
    }
}
