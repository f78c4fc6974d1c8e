package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import standin.BackendServer.Req;
import standin.State.UserRec;

import static standin.BackendServer.fail;
import static standin.BackendServer.obj;

/**
 * CommerceProvider's paths (/commerce/...): tutoring services (assistances, opened by an answer
 * expert from the seed's service items), teaching materials, and orders between a buyer and a
 * seller. Amounts are hundredths of 回答币 (1 回答币 = 1 yuan, so also fen). An order takes its price
 * from the buyer's payment balance (info.payment_balance) when it is made and holds it: the buyer
 * paying hands the seller's share (EARNINGS_PERCENT) to the seller's earnings, the seller refunding
 * gives it back. Order changes reach the order message in the buyer/seller private chat
 * ({@link ChatState#postOrderMessage}, {@link ChatState#orderChanged}). Lists page by
 * prev_id/prev_score as in ChatPaths (score = id, newest first, prev_id -1 at the end).
 */
public final class CommercePaths {
    public static final int ERR_NOT_EXPERT = 10060;
    public static final int ERR_NO_ITEM = 10061;
    public static final int ERR_PRICE = 10062;
    public static final int ERR_BALANCE = 10063;
    public static final int ERR_ORDER = 10064;
    public static final int ERR_LIMIT = 10065;

    public static final int MAX_PRICE = 5000000;
    public static final int MIN_PRICE = 100;
    public static final int MAX_MATERIALS = 20;
    public static final int MAX_IMAGES = 9;
    public static final int EARNINGS_PERCENT = 70;
    static final int PAGE = 20;

    public static final int STATUS_PENDING = 0;
    public static final int STATUS_PAID = 1;
    public static final int STATUS_REFUNDED = 2;
    private static final String[] STATUS_DESC = {"待付款", "已付款", "已退款"};

    /** A tutoring service one expert opened for one service item. */
    public static final class Assistance {
        public final long id;
        public final long itemId;
        public final long userId;
        public String name;
        public int price;
        public boolean available = true;
        public int soldCount;
        public int favourCount;

        Assistance(long id, long itemId, long userId, String name, int price) {
            this.id = id;
            this.itemId = itemId;
            this.userId = userId;
            this.name = name;
            this.price = price;
        }
    }

    /** A teaching material: a file name (with its extension), preview images and a price. */
    public static final class Material {
        public final long id;
        public final long userId;
        public final String name;
        public final JSONArray images;
        public int price;
        public boolean available = true;
        public int soldCount;
        public int favourCount;
        public long publishedAt;

        Material(long id, long userId, String name, JSONArray images, int price) {
            this.id = id;
            this.userId = userId;
            this.name = name;
            this.images = images;
            this.price = price;
        }

        /** The extension after the last dot ("" for a folder). */
        public String fileType() {
            int dot = name.lastIndexOf('.');
            return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        }
    }

    public static final class Order {
        public final long id;
        public final String orderNo;
        public final long buyerId;
        public final long sellerId;
        public final int type;
        public final long assistanceId;
        public final long materialId;
        public final String name;
        public final String fileType;
        public final int price;
        public final long createdAt;
        public int status = STATUS_PENDING;
        public boolean favoured;

        Order(long id, String orderNo, long buyerId, long sellerId, int type, long assistanceId, long materialId,
              String name, String fileType, int price, long createdAt) {
            this.id = id;
            this.orderNo = orderNo;
            this.buyerId = buyerId;
            this.sellerId = sellerId;
            this.type = type;
            this.assistanceId = assistanceId;
            this.materialId = materialId;
            this.name = name;
            this.fileType = fileType;
            this.price = price;
            this.createdAt = createdAt;
        }

        public int earnings() {
            return price * EARNINGS_PERCENT / 100;
        }
    }

    private final State st;
    private final ChatState chat;
    /** Seed "commerce.assistance_items": item_id, item_name, title, min_price. */
    public final List<JSONObject> items = new ArrayList<>();
    public final Map<Long, Assistance> assistances = new LinkedHashMap<>();
    public final Map<Long, Material> materials = new LinkedHashMap<>();
    public final Map<Long, Order> orders = new LinkedHashMap<>();
    private long nextId = 1;
    private long nextOrderId = 1;

    private CommercePaths(State st, ChatState chat) throws Exception {
        this.st = st;
        this.chat = chat;
        JSONObject seed = st.section("commerce");
        JSONArray a = seed.optJSONArray("assistance_items");
        for (int i = 0; a != null && i < a.length(); i++) items.add(a.getJSONObject(i));
        a = seed.optJSONArray("assistances");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            JSONObject item = itemOrFail(o.getLong("item_id"));
            Assistance x = new Assistance(nextId++, item.getLong("item_id"), o.getLong("user_id"),
                    item.getString("item_name"), o.getInt("price"));
            x.available = o.optBoolean("available", true);
            assistances.put(x.id, x);
        }
        a = seed.optJSONArray("materials");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Material m = new Material(nextId++, o.getLong("user_id"), o.getString("name"),
                    o.optJSONArray("images") != null ? o.getJSONArray("images") : new JSONArray(), o.getInt("price"));
            m.available = o.optBoolean("available", true);
            m.publishedAt = System.currentTimeMillis() - o.optLong("minutes_ago", 0) * 60000L;
            materials.put(m.id, m);
        }
        for (UserRec u : st.users.values()) {
            u.info.put("assistance_count", count(assistances.values(), x -> x.userId == u.id));
            u.info.put("material_count", count(materials.values(), m -> m.userId == u.id));
        }
    }

    /** Registers the paths; the returned object holds the commerce data (for tests' setup and checks). */
    static CommercePaths register(BackendServer s) {
        CommercePaths p;
        try {
            p = new CommercePaths(s.state, s.chat);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("seed commerce: " + e.getMessage(), e);
        }
        s.auth("/commerce/load_selling_teaching_assistance_list", p::loadSellingTeachingAssistanceList);
        s.auth("/commerce/load_selling_teaching_material_list", p::loadSellingTeachingMaterialList);
        s.auth("/commerce/search_teaching_material", p::searchTeachingMaterial);
        s.auth("/commerce/load_teaching_assistance_item_list", p::loadTeachingAssistanceItemList);
        s.auth("/commerce/load_teaching_material_item_list", p::loadTeachingMaterialItemList);
        s.auth("/commerce/publish_teaching_assistance", p::publishTeachingAssistance);
        s.auth("/commerce/modify_teaching_assistance_price", p::modifyTeachingAssistancePrice);
        s.auth("/commerce/modify_teaching_assistance_available", p::modifyTeachingAssistanceAvailable);
        s.auth("/commerce/publish_teaching_material", p::publishTeachingMaterial);
        s.auth("/commerce/modify_teaching_material_price", p::modifyTeachingMaterialPrice);
        s.auth("/commerce/modify_teaching_material_available", p::modifyTeachingMaterialAvailable);
        s.auth("/commerce/create_order", p::createOrder);
        s.auth("/commerce/pay_order", p::payOrder);
        s.auth("/commerce/refund_order", p::refundOrder);
        s.auth("/commerce/favour_order", p::favourOrder);
        s.auth("/commerce/load_bought_order_list", r -> p.orderPage(r, o -> o.buyerId == r.user.id));
        s.auth("/commerce/load_sold_order_list", r -> p.orderPage(r, o -> o.sellerId == r.user.id));
        s.auth("/commerce/load_teaching_assistance_order_list", r -> {
            long id = p.assistanceOrFail(r.lng("assistance_id")).id;
            return p.orderPage(r, o -> o.assistanceId == id);
        });
        s.auth("/commerce/load_teaching_material_order_list", r -> {
            long id = p.materialOrFail(r.lng("material_id")).id;
            return p.orderPage(r, o -> o.materialId == id);
        });
        return p;
    }

    // ---- lookups ----

    private JSONObject itemOrFail(long itemId) {
        for (JSONObject item : items) if (item.optLong("item_id") == itemId) return item;
        throw fail(ERR_NO_ITEM, "服务项目不存在");
    }

    public Assistance assistanceOrFail(long id) {
        Assistance a = assistances.get(id);
        if (a == null) throw fail(ERR_NO_ITEM, "服务不存在");
        return a;
    }

    public Material materialOrFail(long id) {
        Material m = materials.get(id);
        if (m == null) throw fail(ERR_NO_ITEM, "资料不存在");
        return m;
    }

    /** The user's service of this name, or null. */
    public Assistance assistance(long userId, String name) {
        synchronized (st) {
            for (Assistance a : assistances.values()) if (a.userId == userId && a.name.equals(name)) return a;
            return null;
        }
    }

    /** The material of this name, or null. */
    public Material material(String name) {
        synchronized (st) {
            for (Material m : materials.values()) if (m.name.equals(name)) return m;
            return null;
        }
    }

    private Assistance ownAssistance(Req r) {
        Assistance a = assistanceOrFail(r.lng("assistance_id"));
        if (a.userId != r.user.id) throw fail(ERR_NO_ITEM, "服务不存在");
        return a;
    }

    private Material ownMaterial(Req r) {
        Material m = materialOrFail(r.lng("material_id"));
        if (m.userId != r.user.id) throw fail(ERR_NO_ITEM, "资料不存在");
        return m;
    }

    private Order orderOrFail(Req r) {
        Order o = orders.get(r.lng("order_id"));
        if (o == null || (o.buyerId != r.user.id && o.sellerId != r.user.id)) throw fail(ERR_ORDER, "订单不存在");
        return o;
    }

    private static void needExpert(Req r) {
        if (!r.user.logged() || !r.user.isExpert()) throw fail(ERR_NOT_EXPERT, "请先成为答主");
    }

    private static int price(Req r, int min) {
        int price = r.integer("price");
        if (price < min) throw fail(ERR_PRICE, "价格不能低于 " + coins(min) + " 回答币");
        if (price > MAX_PRICE) throw fail(ERR_PRICE, "价格不能超过 " + coins(MAX_PRICE) + " 回答币");
        return price;
    }

    private static String coins(int hundredths) {
        return hundredths % 100 == 0 ? String.valueOf(hundredths / 100) : String.format(Locale.ROOT, "%.2f", hundredths / 100.0);
    }

    private static <T> int count(Iterable<T> all, Predicate<T> p) {
        int n = 0;
        for (T t : all) if (p.test(t)) n++;
        return n;
    }

    private static void add(UserRec u, String key, int delta) throws Exception {
        u.info.put(key, u.info.optInt(key) + delta);
    }

    // ---- JSON in the keys of the app's TeachingAssistance / TeachingMaterial / Order ----

    private JSONObject assistanceJson(Assistance a) throws Exception {
        JSONObject item = itemOrFail(a.itemId);
        return obj("item_id", a.itemId, "item_name", item.optString("item_name"), "title", item.optString("title"),
                "min_price", item.optInt("min_price", MIN_PRICE), "assistance_id", a.id, "assistance_name", a.name,
                "user_id", a.userId, "price", a.price, "sold_count", a.soldCount, "favour_count", a.favourCount,
                "available", a.available);
    }

    private JSONObject materialJson(Material m) throws Exception {
        UserRec u = st.user(m.userId);
        return obj("material_id", m.id, "material_name", m.name, "file_type", m.fileType(),
                "title", m.available ? "在售资料" : "已下架资料", "user_id", m.userId,
                "nickname", u == null ? "" : u.nickname(), "face_url", u == null ? "" : u.info.optString("face_url"),
                "price", m.price, "sold_count", m.soldCount, "favour_count", m.favourCount, "available", m.available,
                "publish_time", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(m.publishedAt)),
                "image_list", new JSONArray(m.images.toString()));
    }

    public JSONObject orderJson(Order o) throws Exception {
        UserRec b = st.user(o.buyerId), s = st.user(o.sellerId);
        return obj("order_id", o.id, "order_no", o.orderNo,
                "buyer_id", o.buyerId, "buyer_nickname", b.nickname(), "buyer_face_url", b.info.optString("face_url"),
                "seller_id", o.sellerId, "seller_nickname", s.nickname(), "seller_face_url", s.info.optString("face_url"),
                "order_type", o.type, "assistance_id", o.assistanceId, "assistance_name", o.type == 1 ? o.name : "",
                "material_id", o.materialId, "material_name", o.type == 2 ? o.name : "", "file_type", o.fileType,
                "price", o.price, "earnings", o.status == STATUS_PAID ? o.earnings() : 0,
                "status", o.status, "status_desc", STATUS_DESC[o.status], "favoured", o.favoured,
                "paid", o.status == STATUS_PAID, "auto_paid", false, "refunded", o.status == STATUS_REFUNDED,
                "create_time", ChatState.timeStr(o.createdAt));
    }

    private static JSONObject data(JSONArray a) {
        return obj("data", a);
    }

    // ---- buying side ----

    /** The seller's services that are on sale. */
    private JSONObject loadSellingTeachingAssistanceList(Req r) throws Exception {
        long seller = st.userOrFail(r.lng("seller_id")).id;
        JSONArray a = new JSONArray();
        for (Assistance x : assistances.values()) if (x.userId == seller && x.available) a.put(assistanceJson(x));
        return data(a);
    }

    /** The seller's materials that are on sale, newest first. */
    private JSONObject loadSellingTeachingMaterialList(Req r) throws Exception {
        long seller = st.userOrFail(r.lng("seller_id")).id;
        JSONArray a = new JSONArray();
        for (Material m : newestFirst(materials.values())) if (m.userId == seller && m.available) a.put(materialJson(m));
        return data(a);
    }

    /** Materials on sale whose name or seller's nickname holds the keyword (any case). */
    private JSONObject searchTeachingMaterial(Req r) throws Exception {
        String key = r.str("keyword", "").trim().toLowerCase(Locale.ROOT);
        List<Material> hits = new ArrayList<>();
        for (Material m : newestFirst(materials.values())) {
            UserRec u = st.user(m.userId);
            if (m.available && !key.isEmpty() && (m.name.toLowerCase(Locale.ROOT).contains(key)
                    || (u != null && u.nickname().toLowerCase(Locale.ROOT).contains(key)))) hits.add(m);
        }
        return page(r, hits, m -> m.id, this::materialJson);
    }

    /**
     * Makes a pending order for a service or material on sale and takes its price from the buyer's
     * payment balance; the order message goes to the buyer/seller private chat.
     */
    private JSONObject createOrder(Req r) throws Exception {
        if (!r.user.logged()) throw fail(ChatState.ERR_NOT_LOGGED, "请先登录");
        int type = r.integer("order_type");
        Order o = place(r.user, st.userOrFail(r.lng("seller_id")), type,
                type == 1 ? r.lng("assistance_id") : r.lng("material_id"));
        JSONObject res = orderJson(o);
        res.put("payment_balance", r.user.info.optInt("payment_balance"));
        return res;
    }

    /** For tests' setup: the buyer orders a service (type 1) or material (type 2) as create_order does. */
    public Order placeOrder(long buyerId, int type, long itemId) throws Exception {
        synchronized (st) {
            long seller = type == 1 ? assistanceOrFail(itemId).userId : materialOrFail(itemId).userId;
            return place(st.userOrFail(buyerId), st.userOrFail(seller), type, itemId);
        }
    }

    private Order place(UserRec buyer, UserRec seller, int type, long itemId) throws Exception {
        long assistanceId = -1, materialId = -1, owner;
        String name, fileType = "";
        int price;
        if (type == 1) {
            Assistance a = assistanceOrFail(itemId);
            if (!a.available) throw fail(ERR_NO_ITEM, "该服务已下架");
            assistanceId = a.id;
            owner = a.userId;
            name = a.name;
            price = a.price;
        } else if (type == 2) {
            Material m = materialOrFail(itemId);
            if (!m.available) throw fail(ERR_NO_ITEM, "该资料已下架");
            materialId = m.id;
            owner = m.userId;
            name = m.name;
            fileType = m.fileType();
            price = m.price;
        } else {
            throw fail(BackendServer.ERR_PARAM, "订单类型错误");
        }
        if (owner != seller.id) throw fail(ERR_NO_ITEM, "卖家与商品不符");
        if (seller.id == buyer.id) throw fail(ERR_ORDER, "不能购买自己的商品");
        int balance = buyer.info.optInt("payment_balance");
        if (balance < price) throw fail(ERR_BALANCE, "余额不足");
        long now = System.currentTimeMillis();
        Order o = new Order(nextOrderId, new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date(now))
                + String.format(Locale.ROOT, "%06d", nextOrderId), buyer.id, seller.id, type, assistanceId,
                materialId, name, fileType, price, now);
        nextOrderId++;
        orders.put(o.id, o);
        buyer.info.put("payment_balance", balance - price);
        if (type == 1) {
            assistances.get(assistanceId).soldCount++;
            add(buyer, "assistance_bought_count", 1);
            add(seller, "assistance_sold_count", 1);
        } else {
            materials.get(materialId).soldCount++;
            add(buyer, "material_bought_count", 1);
            add(seller, "material_sold_count", 1);
        }
        chat.postOrderMessage(buyer.id, seller.id, orderJson(o));
        notice(seller.id, buyer, "新订单", " 购买了你的「" + name + "」", 5);
        return o;
    }

    /** The buyer confirms a pending order: the seller's share goes to the seller's earnings. */
    private JSONObject payOrder(Req r) throws Exception {
        Order o = orderOrFail(r);
        if (o.buyerId != r.user.id) throw fail(ERR_ORDER, "只有买家可以付款");
        if (o.status != STATUS_PENDING) throw fail(ERR_ORDER, "订单" + STATUS_DESC[o.status]);
        o.status = STATUS_PAID;
        UserRec seller = st.user(o.sellerId);
        int e = o.earnings();
        add(seller, "earning_balance", e);
        add(seller, "total_earnings", e);
        add(seller, "unfrozen_earnings", e);
        add(seller, o.type == 1 ? "assistance_earnings" : "material_earnings", e);
        return changed(o, seller.id, "订单已付款", " 确认付款了「" + o.name + "」", 5);
    }

    /** The seller gives a pending order's price back to the buyer's payment balance. */
    private JSONObject refundOrder(Req r) throws Exception {
        Order o = orderOrFail(r);
        if (o.sellerId != r.user.id) throw fail(ERR_ORDER, "只有卖家可以退款");
        if (o.status != STATUS_PENDING) throw fail(ERR_ORDER, "订单" + STATUS_DESC[o.status]);
        o.status = STATUS_REFUNDED;
        add(st.user(o.buyerId), "payment_balance", o.price);
        return changed(o, o.buyerId, "订单已退款", " 退还了「" + o.name + "」的 " + coins(o.price) + " 回答币", 4);
    }

    /** The buyer rates an order well (once); the service or material counts it. */
    private JSONObject favourOrder(Req r) throws Exception {
        Order o = orderOrFail(r);
        if (o.buyerId != r.user.id) throw fail(ERR_ORDER, "只有买家可以评价");
        if (o.favoured) throw fail(ERR_ORDER, "已经好评过了");
        o.favoured = true;
        if (o.type == 1) assistances.get(o.assistanceId).favourCount++;
        else materials.get(o.materialId).favourCount++;
        return changed(o, -1, null, null, 0);
    }

    private JSONObject changed(Order o, long noticeTo, String title, String action, int refType) throws Exception {
        JSONObject json = orderJson(o);
        chat.orderChanged(json);
        if (noticeTo > 0) notice(noticeTo, st.user(noticeTo == o.buyerId ? o.sellerId : o.buyerId), title, action, refType);
        return json;
    }

    /** A transaction message "<nickname><action>" whose name opens the user and whose end opens the orders. */
    private void notice(long to, UserRec from, String title, String action, int refType) throws Exception {
        String name = from.nickname(), text = name + action;
        chat.addSystemMessage(to, ChatState.TYPE_TRANSACTION, from.id, title, text, "", new JSONArray()
                .put(obj("highlight_start", 0, "highlight_end", name.length(), "ref_type", 1, "ref_id", from.id))
                .put(obj("highlight_start", name.length(), "highlight_end", text.length(), "ref_type", refType,
                        "ref_id", -1L)));
    }

    // ---- selling side ----

    /** Every service item, with the caller's service for it where opened, sorted by title. */
    private JSONObject loadTeachingAssistanceItemList(Req r) throws Exception {
        List<JSONObject> sorted = new ArrayList<>(items);
        sorted.sort((x, y) -> x.optString("title").compareTo(y.optString("title")));
        JSONArray a = new JSONArray();
        for (JSONObject item : sorted) {
            Assistance own = null;
            for (Assistance x : assistances.values()) {
                if (x.userId == r.user.id && x.itemId == item.optLong("item_id")) own = x;
            }
            a.put(own != null ? assistanceJson(own) : obj("item_id", item.optLong("item_id"),
                    "item_name", item.optString("item_name"), "title", item.optString("title"),
                    "min_price", item.optInt("min_price", MIN_PRICE), "assistance_id", -1L, "user_id", r.user.id));
        }
        return data(a);
    }

    /** The caller's materials, those on sale first, newest first. */
    private JSONObject loadTeachingMaterialItemList(Req r) throws Exception {
        JSONArray a = new JSONArray();
        for (boolean available : new boolean[]{true, false}) {
            for (Material m : newestFirst(materials.values())) {
                if (m.userId == r.user.id && m.available == available) a.put(materialJson(m));
            }
        }
        return data(a);
    }

    /**
     * An answer expert, or a signed-in user on the way to becoming one (a paid service is one of the
     * activation requirements, ActivateAnswerExpertActivity "去发布"), opens a service item once, at no
     * less than the item's lowest price.
     */
    private JSONObject publishTeachingAssistance(Req r) throws Exception {
        if (!r.user.logged()) throw fail(ERR_NOT_EXPERT, "请先登录");
        JSONObject item = itemOrFail(r.lng("item_id"));
        for (Assistance x : assistances.values()) {
            if (x.userId == r.user.id && x.itemId == item.getLong("item_id")) throw fail(ERR_ORDER, "该服务已开通");
        }
        int price = price(r, Math.max(MIN_PRICE, item.optInt("min_price", MIN_PRICE)));
        Assistance a = new Assistance(nextId++, item.getLong("item_id"), r.user.id, item.getString("item_name"), price);
        assistances.put(a.id, a);
        add(r.user, "assistance_count", 1);
        return assistanceJson(a);
    }

    private JSONObject modifyTeachingAssistancePrice(Req r) throws Exception {
        Assistance a = ownAssistance(r);
        a.price = price(r, Math.max(MIN_PRICE, itemOrFail(a.itemId).optInt("min_price", MIN_PRICE)));
        return assistanceJson(a);
    }

    private JSONObject modifyTeachingAssistanceAvailable(Req r) throws Exception {
        Assistance a = ownAssistance(r);
        a.available = r.bool("available");
        return assistanceJson(a);
    }

    /** An answer expert publishes a material: a name, 1–9 preview images, a price; at most 20 each. */
    private JSONObject publishTeachingMaterial(Req r) throws Exception {
        needExpert(r);
        String name = r.str("filename").trim();
        if (name.isEmpty() || name.length() > 60) throw fail(BackendServer.ERR_PARAM, "资料名称须为1~60个字");
        JSONArray images;
        try {
            images = new JSONArray(r.str("image_list"));
        } catch (Exception e) {
            throw fail(BackendServer.ERR_PARAM, "预览图格式错误");
        }
        if (images.length() == 0 || images.length() > MAX_IMAGES) throw fail(BackendServer.ERR_PARAM, "预览图须为1~9张");
        for (int i = 0; i < images.length(); i++) {
            if (images.optJSONObject(i) == null || images.getJSONObject(i).optString("url").isEmpty()) {
                throw fail(BackendServer.ERR_PARAM, "预览图格式错误");
            }
        }
        if (count(materials.values(), m -> m.userId == r.user.id) >= MAX_MATERIALS) {
            throw fail(ERR_LIMIT, "最多只能发布" + MAX_MATERIALS + "个资料");
        }
        Material m = new Material(nextId++, r.user.id, name, images, price(r, MIN_PRICE));
        m.publishedAt = System.currentTimeMillis();
        materials.put(m.id, m);
        add(r.user, "material_count", 1);
        return materialJson(m);
    }

    private JSONObject modifyTeachingMaterialPrice(Req r) throws Exception {
        Material m = ownMaterial(r);
        m.price = price(r, MIN_PRICE);
        return materialJson(m);
    }

    private JSONObject modifyTeachingMaterialAvailable(Req r) throws Exception {
        Material m = ownMaterial(r);
        m.available = r.bool("available");
        return materialJson(m);
    }

    // ---- paging ----

    private JSONObject orderPage(Req r, Predicate<Order> which) throws Exception {
        List<Order> hits = new ArrayList<>();
        for (Order o : orders.values()) if (which.test(o)) hits.add(0, o);
        return page(r, hits, o -> o.id, this::orderJson);
    }

    private interface Json<T> {
        JSONObject of(T t) throws Exception;
    }

    /** One page of a newest-first list after the cursor prev_id (0 = from the start). */
    private static <T> JSONObject page(Req r, List<T> newestFirst, java.util.function.ToLongFunction<T> id, Json<T> json)
            throws Exception {
        long prev = r.lng("prev_id", 0);
        JSONArray a = new JSONArray();
        long last = -1;
        boolean more = false;
        for (T t : newestFirst) {
            if (prev > 0 && id.applyAsLong(t) >= prev) continue;
            if (a.length() == PAGE) {
                more = true;
                break;
            }
            a.put(json.of(t));
            last = id.applyAsLong(t);
        }
        long next = more ? last : -1;
        return obj("data", a, "prev_id", next, "prev_score", String.valueOf(next));
    }

    private static <T> List<T> newestFirst(Iterable<T> all) {
        List<T> l = new ArrayList<>();
        for (T t : all) l.add(0, t);
        return l;
    }
}
