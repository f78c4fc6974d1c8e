package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.BackendServer.Req;
import standin.State.UserRec;

import static standin.BackendServer.fail;
import static standin.BackendServer.obj;

/**
 * FinanceProvider's paths (/finance/...) and the UserProvider paths of earnings and the video
 * membership. Amounts: payment balance and renew prices in hundredths of 回答币, deposit prices,
 * earnings and withdrawals in fen (1 回答币 = 1 yuan). Deposits are billing: wx_deposit and
 * ali_deposit only open an unpaid order (what the app hands to WeChat Pay / Alipay); no payment
 * provider exists here, so an order is paid only when a test calls {@link #markPaid}, which also
 * credits the balance, as the providers' payment notice would.
 */
public final class FinancePaths {
    public static final int ERR_NO_OPTION = 10070;
    public static final int ERR_BALANCE = 10071;
    public static final int ERR_WITHDRAW_AMOUNT = 10072;
    public static final int ERR_NOT_CERTIFIED = 10073;

    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    /** A deposit order: quantity 回答币 (amount = hundredths) for price fen, through "wx" or "ali". */
    public static final class Order {
        public final String orderNo;
        public final long userId;
        public final String channel;
        public final int quantity;
        public final int amount;
        public final int price;
        /** WeChat's prepay id (wx orders), the id its pay result names. */
        public final String prepayId;
        public boolean paid;

        Order(String orderNo, long userId, String channel, int quantity, int amount, int price, String prepayId) {
            this.orderNo = orderNo;
            this.userId = userId;
            this.channel = channel;
            this.quantity = quantity;
            this.amount = amount;
            this.price = price;
            this.prepayId = prepayId;
        }
    }

    private final State st;
    private final JSONObject conf;
    private final KeyPair aliKey;
    /** Deposit orders by order_no, oldest first. */
    public final Map<String, Order> orders = new LinkedHashMap<>();
    /** Withdrawals to WeChat made by wx_withdraw. */
    public final List<JSONObject> withdrawals = new ArrayList<>();

    private FinancePaths(State st) throws Exception {
        this.st = st;
        this.conf = st.section("finance");
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        this.aliKey = gen.generateKeyPair();
    }

    static FinancePaths register(BackendServer s) {
        FinancePaths p;
        try {
            p = new FinancePaths(s.state);
        } catch (Exception e) {
            throw new IllegalStateException("finance: " + e.getMessage(), e);
        }
        s.auth("/finance/get_default_deposit_option_list", p::getDefaultDepositOptionList);
        s.auth("/finance/get_complete_deposit_option_list", p::getCompleteDepositOptionList);
        s.auth("/finance/wx_deposit", p::wxDeposit);
        s.auth("/finance/ali_deposit", p::aliDeposit);
        s.auth("/finance/get_withdraw_info", p::getWithdrawInfo);
        s.auth("/finance/wx_withdraw", p::wxWithdraw);
        s.auth("/user/get_earnings_info", p::getEarningsInfo);
        s.auth("/user/get_renew_option_list", p::getRenewOptionList);
        s.auth("/user/renew_video_membership", p::renewVideoMembership);
        return p;
    }

    // ---- test-facing ----

    /** The user's latest deposit order, or null. */
    public Order lastOrder(long userId) {
        synchronized (st) {
            Order last = null;
            for (Order o : orders.values()) if (o.userId == userId) last = o;
            return last;
        }
    }

    /** The payment provider's notice that the order was paid: credits the buyer's payment balance once. */
    public Order markPaid(String orderNo) throws Exception {
        synchronized (st) {
            Order o = orders.get(orderNo);
            if (o == null) throw new IllegalArgumentException("no order " + orderNo);
            if (!o.paid) {
                o.paid = true;
                UserRec u = st.userOrFail(o.userId);
                u.info.put("payment_balance", u.info.optInt("payment_balance") + o.amount);
                BackendServer.log("order " + orderNo + " paid: user " + o.userId + " +" + o.amount);
            }
            return o;
        }
    }

    // ---- deposit ----

    private JSONArray options(boolean defaultOnly) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = st.list("deposit_options");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (defaultOnly && !o.optBoolean("is_default")) continue;
            int quantity = o.getInt("quantity");
            out.put(obj("option_id", o.optInt("option_id"), "quantity", quantity, "amount", quantity * 100,
                    "price", o.getInt("price")));
        }
        return out;
    }

    private JSONObject getDefaultDepositOptionList(Req r) throws Exception {
        return obj("option_list", options(true));
    }

    private JSONObject getCompleteDepositOptionList(Req r) throws Exception {
        return obj("option_list", options(false));
    }

    /** An unpaid order for one of the offered quantities. */
    private Order newOrder(Req r, String channel, String prepayId) throws Exception {
        int quantity = r.integer("quantity");
        JSONArray all = options(false);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.getInt("quantity") == quantity) {
                String no = channel + LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                        + st.randomHex(4);
                Order order = new Order(no, r.user.id, channel, quantity, o.getInt("amount"), o.getInt("price"), prepayId);
                orders.put(no, order);
                return order;
            }
        }
        throw fail(ERR_NO_OPTION, "没有这个购买选项");
    }

    /** WeChat Pay's app-pay parameters for a new order, signed with the merchant key (MD5). */
    private JSONObject wxDeposit(Req r) throws Exception {
        // The prepay id is random hex made here, not one returned by WeChat Pay's unified order
        // call, so the real WeChat Pay would refuse to open a payment with these parameters.
        Order o = newOrder(r, "wx", "wx" + st.randomHex(14));
        TreeMap<String, String> p = new TreeMap<>();
        p.put("appid", st.section("configs").optString("wx_app_id"));
        p.put("partnerid", conf.optString("wx_mch_id"));
        p.put("prepayid", o.prepayId);
        p.put("noncestr", st.randomHex(16));
        p.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        p.put("package", "Sign=WXPay");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        sb.append("key=").append(conf.optString("wx_api_key"));
        JSONObject res = new JSONObject(p);
        res.put("sign", State.digest("MD5", sb.toString()).toUpperCase());
        res.put("order_no", o.orderNo);
        return res;
    }

    /** Alipay's app-pay order string for a new order, signed RSA2 with this stand-in's own key. */
    private JSONObject aliDeposit(Req r) throws Exception {
        Order o = newOrder(r, "ali", "");
        JSONObject biz = obj("out_trade_no", o.orderNo, "total_amount", String.format("%d.%02d", o.price / 100, o.price % 100),
                "subject", "购买" + o.quantity + "回答币", "product_code", "QUICK_MSECURITY_PAY");
        TreeMap<String, String> p = new TreeMap<>();
        p.put("app_id", conf.optString("ali_app_id"));
        p.put("biz_content", biz.toString());
        p.put("charset", "utf-8");
        p.put("method", "alipay.trade.app.pay");
        p.put("sign_type", "RSA2");
        p.put("timestamp", LocalDateTime.now(ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        p.put("version", "1.0");
        StringBuilder content = new StringBuilder(), query = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String sep = content.length() == 0 ? "" : "&";
            content.append(sep).append(e.getKey()).append('=').append(e.getValue());
            query.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        Signature sig = Signature.getInstance("SHA256withRSA");
        // The key pair is made fresh at each start and is never registered for the app id, so the
        // real Alipay, which checks the sign against the public key registered for that app, would
        // reject this order string.
        sig.initSign(aliKey.getPrivate());
        sig.update(content.toString().getBytes(StandardCharsets.UTF_8));
        String sign = Base64.getEncoder().encodeToString(sig.sign());
        query.append("&sign=").append(URLEncoder.encode(sign, "UTF-8"));
        return obj("order_info", query.toString(), "order_no", o.orderNo);
    }

    // ---- earnings and withdrawal ----

    /** The user, the frozen earnings with the day they are free at the latest, and the rules. */
    private JSONObject getEarningsInfo(Req r) throws Exception {
        JSONObject res = obj("user", st.userJson(r.user, false),
                "rules", obj("title", "收益规则", "content", st.section("rules").optString("video_earning_rules")));
        int frozen = r.user.info.optInt("frozen_earnings");
        if (frozen > 0) {
            res.put("unfreeze_info", obj("amount", frozen,
                    "date", today().plusDays(conf.optInt("unfreeze_days", 7)).toString()));
        }
        return res;
    }

    private JSONObject getWithdrawInfo(Req r) {
        return obj("real_name", r.user.realName, "id_card", r.user.idCard,
                "min_withdraw_amount", conf.optInt("min_withdraw_amount"),
                "max_withdraw_amount", conf.optInt("max_withdraw_amount"));
    }

    /** Needs the real name, an amount within the limits and the balance, and a face-verification order. */
    private JSONObject wxWithdraw(Req r) throws Exception {
        String openId = r.str("wx_open_id");
        int amount = r.integer("amount");
        if (openId.isEmpty()) throw fail(BackendServer.ERR_PARAM, "未获取微信账号");
        if (r.user.realName.isEmpty()) throw fail(ERR_NOT_CERTIFIED, "请先进行实名认证");
        if (amount < conf.optInt("min_withdraw_amount") || amount > conf.optInt("max_withdraw_amount")) {
            throw fail(ERR_WITHDRAW_AMOUNT, "提现金额超出范围");
        }
        int balance = r.user.info.optInt("earning_balance");
        if (amount > balance) throw fail(ERR_BALANCE, "可提现金额不足");
        String found = null;
        for (Map.Entry<String, JSONObject> e : st.faceOrders.entrySet()) {
            if (e.getValue().optLong("user_id") == r.user.id
                    && r.user.realName.equals(e.getValue().optString("real_name"))) found = e.getKey();
        }
        if (found == null) throw fail(BackendServer.ERR_NO_FACE_VERIFY, "请先完成人脸核身");
        st.faceOrders.remove(found);
        r.user.info.put("earning_balance", balance - amount);
        JSONObject w = obj("withdraw_no", "wd" + System.currentTimeMillis() + st.randomHex(4), "user_id", r.user.id,
                "wx_open_id", openId, "amount", amount, "time", System.currentTimeMillis());
        withdrawals.add(w);
        return obj("withdraw_no", w.getString("withdraw_no"), "amount", amount,
                "earning_balance", balance - amount);
    }

    // ---- video membership ----

    private static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    /** The day the membership ends, or null if never opened. */
    private static LocalDate expiry(UserRec u) {
        try {
            return LocalDate.parse(u.info.optString("video_expire_date", "--"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Brings the membership fields of info up to today (days left, expired). */
    private static void refreshMembership(UserRec u) throws Exception {
        LocalDate end = expiry(u);
        if (end == null) return;
        long left = ChronoUnit.DAYS.between(today(), end);
        u.info.put("video_expired", left <= 0);
        u.info.put("video_days_left", left <= 0 ? "已过期" : "剩余" + left + "天");
        u.info.put("video_action", "续费");
    }

    /** The seed's options, each with the end day a renewal by it would give. */
    private JSONArray renewOptions(UserRec u) throws Exception {
        LocalDate end = expiry(u);
        LocalDate from = end == null || end.isBefore(today()) ? today() : end;
        JSONArray out = new JSONArray();
        JSONArray all = st.list("renew_options");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            out.put(obj("days", o.getInt("days"), "price", o.getInt("price"),
                    "expire_date", from.plusDays(o.getInt("days")).toString()));
        }
        return out;
    }

    private JSONObject getRenewOptionList(Req r) throws Exception {
        refreshMembership(r.user);
        return obj("option_list", renewOptions(r.user));
    }

    /** Pays the option's price from the payment balance and moves the end day on by its days. */
    private JSONObject renewVideoMembership(Req r) throws Exception {
        int days = r.integer("days"), price = r.integer("price");
        JSONObject option = null;
        JSONArray all = renewOptions(r.user);
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("days") == days) option = all.getJSONObject(i);
        if (option == null) throw fail(ERR_NO_OPTION, "没有这个会员选项");
        if (option.getInt("price") != price) throw fail(BackendServer.ERR_PARAM, "会员价格已变化，请重新选择");
        int balance = r.user.info.optInt("payment_balance");
        if (balance < price) throw fail(ERR_BALANCE, "回答币余额不足");
        r.user.info.put("payment_balance", balance - price);
        r.user.info.put("video_expire_date", option.getString("expire_date"));
        refreshMembership(r.user);
        return obj("info", st.userJson(r.user, false).getJSONObject("info"), "option_list", renewOptions(r.user));
    }
}
