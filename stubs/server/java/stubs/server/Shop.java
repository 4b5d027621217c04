/*
 * Stand-in for the shop backend the app posts forms to at <base>/cm/<name> (in production
 * https://api2.shop.example/cm/). Cashier sessions, members' balances, orders, pay-code payments,
 * trays, time cards and products live in memory, loaded from seed.json. Replies are
 * {code, message, data}: 200 = went through; business failures keep 200 with result_code FAIL.
 */
package stubs.server;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

final class Shop {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final Seed s;
    private final Gson gson = new Gson();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Seed.Product> products = new TreeMap<>();
    private final Map<String, TrayState> trays = new LinkedHashMap<>();
    private final Map<Long, TrayOrder> trayOrders = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<TcOrder> tcOrders = new ArrayList<>();
    private long seq = 1;

    private static final class Session { Seed.Employee e; long expires; }

    /** type 0 sale (trade 0 paying, 1 paid, -1 failed/closed, -2 refunded), type 1 refund (trade 1 part, 2 full). */
    private static final class Order {
        long id, amount, refunded, created;
        int type, trade, polls;
        String no, payment, employeeId, failMsg = "";
        Seed.Member m;
        Seed.PayCode pc;
        TrayOrder tray;
    }

    private static final class TcOrder {
        long id, created;
        int trade = 1, refund;
        Integer period;
        String no, employeeId;
        Seed.Member m;
        Seed.TimeCard card;
        Seed.TcQr qr;
    }

    private static final class TrayState { String uid; Seed.Member m; long bindTime; TrayOrder order; }

    private static final class TrayOrder { long id; Long amount; Order pay; TrayState tray; List<Line> lines = new ArrayList<>(); }

    private static final class Line { long id, sale; Seed.Product p; double qty; }

    Shop(Seed seed) {
        s = seed;
        long now = System.currentTimeMillis();
        for (Seed.Product p : s.products) products.put(p.product_id, p);
        Seed.Gen g = s.generate_products;
        for (int i = 0; g != null && i < g.count; i++) {
            Seed.Product p = new Seed.Product();
            p.product_id = g.first_id + i;
            p.product_name = String.format(g.name, i + 1);
            p.category_id = g.category_id;
            p.price = g.price + (i % Math.max(1, g.price_steps)) * g.price_step;
            p.unit = g.unit;
            products.put(p.product_id, p);
        }
        for (Seed.Member m : s.members) { m.cashC = cents(m.cash); m.subsidyC = cents(m.subsidy); }
        for (Seed.PayCode pc : s.paycodes) pc.walletC = cents(pc.wallet);
        for (Seed.Tray t : s.trays) {
            TrayState ts = new TrayState();
            ts.uid = t.uid;
            ts.m = member(t.bound_to);
            ts.bindTime = now - 600_000;
            if (t.items != null && !t.items.isEmpty()) {
                TrayOrder to = new TrayOrder();
                to.id = 50000 + trays.size() + 1;
                to.tray = ts;
                for (Seed.Item it : t.items) addLine(to, products.get(it.product_id), it.qty);
                ts.order = to;
                trayOrders.put(to.id, to);
            }
            trays.put(t.uid, ts);
        }
        long dayStart = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (Seed.HistOrder h : s.orders) {
            Order o = newOrder(cents(h.amount), member(h.customer_sn), payCode(h.paycode), h.employee_id);
            o.created = Math.max(dayStart, now - h.minutes_ago * 60_000L);
            o.no = number("SO", o);
            o.payment = h.payment;
            o.trade = 1;
            if (h.refunded > 0) refund(o, cents(h.refunded), h.employee_id, Math.min(now, o.created + 60_000));
        }
    }

    synchronized void expireSessions() {
        sessions.clear();
    }

    /** One shop call; null when no endpoint has that name. */
    synchronized Map<String, Object> handle(String name, Map<String, String> p) {
        long now = System.currentTimeMillis();
        if (name.equals("login")) return login(p, now);
        Session ss = sessions.get(p.getOrDefault("token", ""));
        if (ss == null || ss.expires <= now) {
            sessions.remove(p.getOrDefault("token", ""));
            return fail(101, "token已失效，请重新登录");
        }
        if (p.containsKey("appid") && !s.outlet.appid.equals(p.get("appid"))
                || p.containsKey("outlet_id") && !String.valueOf(s.outlet.outlet_id).equals(p.get("outlet_id"))) {
            return fail(1503, "商户不匹配");
        }
        String emp = ss.e.employee_id;
        switch (name) {
            case "getCmSetting": return succ("cm_setting", s.cm_setting);
            case "logout": sessions.remove(p.get("token")); return succ();
            case "checkoutOrder": return checkout(p.get("card_no"), cents(p.get("amount")), emp, null);
            case "querySaleOrderTradeStaus": return tradeStatus(find(p.get("order_no")));
            case "unionPayScaleOrder": return payTray(trayOrder(p.get("order_id")), p.get("card_no"), emp);
            case "queryScaleOrderPayStatus": return trayStatus(trayOrder(p.get("order_id")));
            case "cancelScaleOrder": return cancelTray(trayOrder(p.get("order_id")));
            case "removeOrderItem": return removeItem(trayOrder(p.get("order_id")), p.get("order_item_id"));
            case "modifyOrderAmount": return modifyAmount(trayOrder(p.get("order_id")), cents(p.get("amount")));
            case "queryTrayBindInfo": return trayInfo(tray(p.get("tray_uid")));
            case "bindTray": return bindTray(tray(p.get("tray_uid")), p.get("bind_code"), now);
            case "unbindTray": return unbindTray(tray(p.get("tray_uid")));
            case "checkoutTimeCardOrder": return timeCardCharge(findMember(p.get("card_no")), emp, now);
            case "verifyTimeCardOrder": return timeCardVerify(p.get("qrcode"), emp, now);
            case "verifyOrder": return verifyOrder(p.get("qrcode"), now);
            case "getBusinessHoursOption": return businessHours();
            case "getProducts": return productPage(num(p.get("current_page"), 1), num(p.get("page_size"), 20));
            case "getCategories": return categories();
            case "getProductsByUids": return productsByUids(uids(p.get("uids")));
            case "delProductUids": return delUids(uids(p.get("uids")));
            case "updateProductUids": return addUids(uids(p.get("uids")), products.get(num(p.get("product_id"), -1)));
            case "getCustomerByAuthCode": return byAuthCode(p.get("code"));
            case "getCustomerByScancode": return byScanCode(findMember(p.containsKey("phone_number") ? p.get("phone_number") : p.get("card_no")));
            case "getLastOrder": return lastOrder(findMember(p.get("card_no")));
            case "getOrderListByEmployee": return orderList(emp, num(p.get("current_page"), 1), num(p.get("page_size"), 20));
            case "getRefundSetting": return succ("password", s.refund_setting.password);
            case "checkRefundPassword": return s.refund_setting.refund_password.equals(p.get("password")) ? succ() : refuse("退款密码错误");
            case "refundPartSaleOrder": return refundOrder(find(p.get("order_no")), cents(p.get("refund_amount")), emp, now);
            case "getTimeCardOrdersByEmployee": return timeCardList(p.getOrDefault("employee_id", emp));
            case "refundTimeCardOrder": return timeCardRevoke(p.get("order_no"));
            case "getDayReportByOutlet": return dayReport(p.get("start_date"), p.get("end_date"), p.get("employee_id"));
            default: return null;
        }
    }

    // ---- cashier session ----

    private Map<String, Object> login(Map<String, String> p, long now) {
        Seed.Employee e = null;
        for (Seed.Employee x : s.employees) if (x.username.equals(p.get("username"))) e = x;
        if (e == null) return fail(5002, "收银员帐号不存在");
        if (!e.password.equals(p.get("password"))) return fail(5003, "收银员帐号密码错误");
        Session ss = new Session();
        ss.e = e;
        ss.expires = now + s.token_ttl_minutes * 60_000L;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, ss);
        return ok(m("token", token, "timestamp", now, "current_date", time(now),
                "outlet", m("appid", s.outlet.appid, "outlet_id", s.outlet.outlet_id, "outlet_name", s.outlet.outlet_name),
                "employee", m("employee_id", e.employee_id, "employee_name", e.employee_name)));
    }

    // ---- charging ----

    private Map<String, Object> checkout(String code, long amount, String emp, TrayOrder tray) {
        if (amount <= 0) return refuse("金额错误");
        Seed.Member m = findMember(code);
        Seed.PayCode pc = m == null ? payCode(code) : null;
        if (m == null && pc == null) return refuse("会员不存在");
        if (m != null && m.cashC + m.subsidyC < amount) return refuse("余额不足，当前余额" + yuan(m.cashC + m.subsidyC) + "元");
        Order o = newOrder(amount, m, pc, emp);
        o.no = number("SO", o);
        o.tray = tray;
        if (tray != null) tray.pay = o;
        if (m != null) {
            o.payment = "BALANCE";
            long fromCash = Math.min(m.cashC, amount);
            m.cashC -= fromCash;
            m.subsidyC -= amount - fromCash;
            o.trade = 1;
        } else {
            o.payment = pc.payment;
            if (pc.polls == 0) settle(o);
        }
        if (o.trade == 1 && tray != null) releaseTray(tray);
        if (o.trade == -1) return refuse(o.failMsg);
        Map<String, Object> d = m("result_code", o.trade == 1 ? "SUCCESS" : "USERPAYING",
                "result_msg", o.trade == 1 ? "支付成功" : "用户支付中，请稍候", "order_no", o.no,
                "total_amount", yuan(o.amount), "payment", o.payment);
        if (m != null) d.put("customer", customer(m));
        return ok(d);
    }

    /** A pay code's payment goes through when its wallet holds the amount. */
    private void settle(Order o) {
        if (o.pc.walletC >= o.amount) {
            o.pc.walletC -= o.amount;
            o.trade = 1;
        } else {
            o.trade = -1;
            o.failMsg = "用户余额不足，支付失败";
        }
    }

    private Order poll(Order o) {
        if (o.trade == 0 && o.pc != null && o.pc.polls >= 0 && ++o.polls >= o.pc.polls) {
            settle(o);
            if (o.trade == 1 && o.tray != null) releaseTray(o.tray);
        }
        return o;
    }

    private Map<String, Object> tradeStatus(Order o) {
        if (o == null || o.type != 0) return fail(8302, "订单不存在");
        poll(o);
        String st = o.trade == 1 ? "SUCCESS" : o.trade == 0 ? "USERPAYING" : o.trade == -2 ? "REFUND" : "PAYERROR";
        String msg = o.trade == 1 ? "支付成功" : o.trade == 0 ? "用户支付中，请稍候" : o.trade == -2 ? "订单已退款" : o.failMsg;
        return succ("trade_status", st, "result_msg", msg, "order_no", o.no, "total_amount", yuan(o.amount), "payment", o.payment);
    }

    // ---- trays (weighed orders) ----

    private Map<String, Object> payTray(TrayOrder to, String code, String emp) {
        if (to == null || to.tray == null || to.tray.order != to) return fail(8302, "订单不存在");
        if (to.pay != null && to.pay.trade == 0) return refuse("订单支付中");
        return checkout(code, total(to), emp, to);
    }

    private Map<String, Object> trayStatus(TrayOrder to) {
        if (to == null) return fail(8302, "订单不存在");
        if (to.pay == null) return succ("trade_status", "NOTPAY", "result_msg", "订单未支付");
        return tradeStatus(to.pay);
    }

    private Map<String, Object> cancelTray(TrayOrder to) {
        if (to == null || to.tray == null || to.tray.order != to) return fail(8302, "订单不存在");
        if (to.pay != null && to.pay.trade == 0) {
            to.pay.trade = -1;
            to.pay.failMsg = "订单已取消";
        }
        to.tray.order = null;
        return succ("return_code", "SUCCESS", "return_msg", "订单已取消");
    }

    private Map<String, Object> removeItem(TrayOrder to, String itemId) {
        if (to == null || to.tray == null || to.tray.order != to) return fail(8302, "订单不存在");
        if (!to.lines.removeIf(l -> String.valueOf(l.id).equals(itemId))) return fail(8304, "菜品不存在");
        to.amount = null;
        return succ("return_code", "SUCCESS", "return_msg", "");
    }

    private Map<String, Object> modifyAmount(TrayOrder to, long amount) {
        if (to == null || to.tray == null || to.tray.order != to) return fail(8302, "订单不存在");
        if (amount < 0) return fail(8305, "金额错误");
        to.amount = amount;
        return succ("return_code", "SUCCESS", "return_msg", "");
    }

    private Map<String, Object> trayInfo(TrayState t) {
        if (t == null) return fail(6301, "餐盘不存在");
        Map<String, Object> d = m("return_code", "SUCCESS", "return_msg", "");
        if (t.m != null) {
            d.put("bind_info", m("bind_time", (int) (t.bindTime / 1000), "customer_id", t.m.customer_id,
                    "customer_name", t.m.customer_name, "phone_number", t.m.phone_number));
            d.put("bind_customer", m("customer_name", t.m.customer_name, "balance", money(t.m.cashC + t.m.subsidyC)));
        }
        if (t.order != null) {
            List<Object> items = new ArrayList<>();
            for (Line l : t.order.lines) {
                items.add(m("id", l.id, "product_id", l.p.product_id, "product_name", l.p.product_name, "qty", l.qty,
                        "sale_price", money(l.sale), "unit", l.p.unit));
            }
            d.put("bind_order", m("id", t.order.id, "total_amount", money(total(t.order)), "item", items));
        }
        return succ(d);
    }

    private Map<String, Object> bindTray(TrayState t, String code, long now) {
        if (t == null) return fail(6301, "餐盘不存在");
        if (t.m != null) return fail(6302, "餐盘已绑定");
        Seed.Member m = findMember(code);
        if (m == null) return fail(4005, "会员不存在");
        t.m = m;
        t.bindTime = now;
        return succ("return_code", "SUCCESS", "return_msg", "绑定成功");
    }

    private Map<String, Object> unbindTray(TrayState t) {
        if (t == null) return fail(6301, "餐盘不存在");
        if (t.m == null) return fail(6304, "餐盘未绑定");
        if (t.order != null) return fail(6303, "餐盘有未结订单");
        t.m = null;
        return succ("return_code", "SUCCESS", "return_msg", "已解除绑定");
    }

    /** The tray with this uid in either case (the ZQ reader reports hex digits in lower case). */
    private TrayState tray(String uid) {
        return uid == null ? null : trays.get(uid.toUpperCase(Locale.ROOT));
    }

    /** A paid tray goes back to the rack: its order and binding end. */
    private void releaseTray(TrayOrder to) {
        if (to.tray.order == to) to.tray.order = null;
        to.tray.m = null;
    }

    private void addLine(TrayOrder to, Seed.Product p, double qty) {
        Line l = new Line();
        l.id = seq++;
        l.p = p;
        l.qty = qty;
        l.sale = Math.round(p.price * qty * 100);
        to.lines.add(l);
    }

    private long total(TrayOrder to) {
        if (to.amount != null) return to.amount;
        long t = 0;
        for (Line l : to.lines) t += l.sale;
        return t;
    }

    private TrayOrder trayOrder(String id) {
        try {
            return trayOrders.get(Long.parseLong(id));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- time cards, write-off ----

    private Map<String, Object> timeCardCharge(Seed.Member m, String emp, long now) {
        if (m == null) return refuse("会员不存在");
        Seed.TimeCard card = null;
        for (Seed.TimeCard c : s.time_cards) if (c.customer_sn.equals(m.customer_sn) && (card == null || c.remaining > 0)) card = c;
        if (card == null) return refuse("该会员没有次卡");
        if (card.remaining <= 0) return refuse("次卡剩余次数不足");
        card.remaining--;
        TcOrder t = newTcOrder(m, emp, now);
        t.card = card;
        return succ("timecardorder", tc(t));
    }

    private Map<String, Object> timeCardVerify(String qrcode, String emp, long now) {
        Seed.TcQr q = null;
        for (Seed.TcQr x : s.time_card_qrcodes) if (x.qrcode.equals(qrcode)) q = x;
        if (q == null) return refuse("次卡二维码无效");
        if (q.used) return refuse("该次卡订单已核次");
        q.used = true;
        TcOrder t = newTcOrder(member(q.customer_sn), emp, now);
        t.qr = q;
        return succ("time_card_order", tc(t));
    }

    private Map<String, Object> timeCardList(String emp) {
        List<Object> list = new ArrayList<>();
        for (int i = tcOrders.size() - 1; i >= 0; i--) {
            TcOrder t = tcOrders.get(i);
            if (t.trade == 1 && t.employeeId.equals(emp)) list.add(tc(t));
        }
        return succ("list", list, "total_count", list.size());
    }

    private Map<String, Object> timeCardRevoke(String no) {
        TcOrder t = null;
        for (TcOrder x : tcOrders) if (x.no.equals(no)) t = x;
        if (t == null) return refuse("订单不存在");
        if (t.trade != 1) return refuse("订单已撤销");
        t.trade = -2;
        t.refund = 1;
        if (t.card != null) t.card.remaining++;
        if (t.qr != null) t.qr.used = false;
        return succ("timecardorder", tc(t));
    }

    private TcOrder newTcOrder(Seed.Member m, String emp, long now) {
        TcOrder t = new TcOrder();
        t.id = seq++;
        t.m = m;
        t.employeeId = emp;
        t.created = now;
        t.period = period(now);
        t.no = "TC" + LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).format(STAMP) + String.format("%04d", t.id);
        tcOrders.add(t);
        return t;
    }

    private Map<String, Object> tc(TcOrder t) {
        return m("id", t.id, "order_no", t.no, "customer_name", t.m.customer_name, "customer_sn", t.m.customer_sn,
                "create_date", time(t.created), "employee_id", num(t.employeeId, 0), "dining_period", t.period,
                "trade_status", t.trade, "refund_status", t.refund);
    }

    private Map<String, Object> verifyOrder(String qrcode, long now) {
        Seed.PreOrder po = null;
        for (Seed.PreOrder x : s.preorders) if (x.qrcode.equals(qrcode)) po = x;
        if (po == null) return refuse("订单不存在");
        if (po.verified) return refuse("订单已核销");
        po.verified = true;
        Seed.Member m = member(po.customer_sn);
        List<Object> items = new ArrayList<>();
        long total = 0;
        int qty = 0;
        for (Seed.Item it : po.items) {
            Seed.Product p = products.get(it.product_id);
            items.add(m("product_name", p.product_name, "qty", (int) it.qty, "unit", p.unit));
            total += Math.round(p.price * it.qty * 100);
            qty += (int) it.qty;
        }
        int id = s.preorders.indexOf(po) + 1;
        return succ("cash", yuan(total), "gift", 0, "sale_order", m("id", id, "sale_order_no", "YD" + po.qrcode,
                "customer_name", m.customer_name, "create_date", time(now), "total_qty", qty, "item", items));
    }

    // ---- meal periods, products, tags ----

    private Map<String, Object> businessHours() {
        List<Object> list = new ArrayList<>();
        for (Seed.Period p : s.business_hours) {
            list.add(m("name", p.name, "open", p.open, "amount", yuan(cents(p.amount)), "start_date", p.start_date,
                    "end_date", p.end_date, "dining_period", p.dining_period));
        }
        return succ("business_hours_setting", list);
    }

    /** The meal period holding this minute, as the app picks it (bounds exclusive, end before start crosses midnight). */
    private Integer period(long millis) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
        int now = t.getHour() * 60 + t.getMinute();
        for (Seed.Period p : s.business_hours) {
            int a = minutes(p.start_date), b = minutes(p.end_date);
            if (b < a ? now > a || now < b : now > a && now < b) return p.dining_period;
        }
        return null;
    }

    private Map<String, Object> productPage(int page, int size) {
        List<Seed.Product> all = new ArrayList<>(products.values());
        int from = Math.min(all.size(), Math.max(0, (page - 1) * Math.max(1, size)));
        List<Object> list = new ArrayList<>();
        for (Seed.Product p : all.subList(from, Math.min(all.size(), from + Math.max(1, size)))) list.add(product(p));
        return succ("products", list, "total", all.size(), "page_num", page, "size", list.size());
    }

    private Map<String, Object> categories() {
        List<Object> list = new ArrayList<>();
        for (Seed.Category c : s.categories) list.add(m("category_id", c.category_id, "category_name", c.category_name));
        return succ("categories", list);
    }

    private Map<String, Object> productsByUids(List<String> uids) {
        if (uids == null) return fail(6203, "标签格式错误");
        List<Object> list = new ArrayList<>();
        for (Seed.Product p : products.values()) if (p.uids.stream().anyMatch(uids::contains)) list.add(product(p));
        return succ("products", list);
    }

    private Map<String, Object> delUids(List<String> uids) {
        if (uids == null) return fail(6203, "标签格式错误");
        List<Object> list = new ArrayList<>();
        for (Seed.Product p : products.values()) if (p.uids.removeAll(uids)) list.add(product(p));
        return succ("products", list);
    }

    /** Adds the tags to the product; a tag names one dish, so it leaves any other product. */
    private Map<String, Object> addUids(List<String> uids, Seed.Product target) {
        if (uids == null) return fail(6203, "标签格式错误");
        if (target == null) return fail(6204, "商品不存在");
        for (Seed.Product p : products.values()) if (p != target) p.uids.removeAll(uids);
        for (String u : uids) if (!target.uids.contains(u)) target.uids.add(u);
        return succ("products", List.of(product(target)));
    }

    private Map<String, Object> product(Seed.Product p) {
        String cat = "";
        for (Seed.Category c : s.categories) if (c.category_id == p.category_id) cat = c.category_name;
        return m("product_id", p.product_id, "product_name", p.product_name, "price", money(cents(p.price)), "unit", p.unit,
                "uids", gson.toJson(p.uids), "category_id", p.category_id, "category_name", cat);
    }

    private List<String> uids(String json) {
        try {
            String[] a = gson.fromJson(json, String[].class);
            return a == null ? null : new ArrayList<>(Arrays.asList(a));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- members, orders, refunds, reports ----

    private Map<String, Object> byAuthCode(String code) {
        Seed.Member m = null;
        for (Seed.AuthCode a : s.authcodes) if (a.code.equals(code)) m = member(a.customer_sn);
        if (m == null) return ok(m("result_code", 40004, "result_msg", "授权码无效"));
        return ok(m("result_code", 10000, "result_msg", "成功", "customer", m("id", m.customer_id,
                "customer_sn", m.customer_sn, "customer_name", m.customer_name, "user_id", m.user_id, "phone_number", m.phone_number)));
    }

    private Map<String, Object> byScanCode(Seed.Member m) {
        return m == null ? refuse("会员不存在") : succ("customer", customer(m));
    }

    private Map<String, Object> lastOrder(Seed.Member m) {
        if (m == null) return fail(4005, "会员不存在");
        for (int i = orders.size() - 1; i >= 0; i--) if (orders.get(i).m == m) return succ("saleorder", order(orders.get(i)));
        return fail(8302, "订单不存在");
    }

    private Map<String, Object> orderList(String emp, int page, int size) {
        List<Object> mine = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) if (orders.get(i).employeeId.equals(emp)) mine.add(order(orders.get(i)));
        int from = Math.min(mine.size(), Math.max(0, (page - 1) * Math.max(1, size)));
        List<Object> list = mine.subList(from, Math.min(mine.size(), from + Math.max(1, size)));
        return succ("list", new ArrayList<>(list), "total", mine.size(), "page_num", page, "page_size", size, "size", list.size());
    }

    private Map<String, Object> refundOrder(Order o, long amount, String emp, long now) {
        if (o == null || o.type != 0) return fail(8302, "订单不存在");
        if (o.trade == -2) return fail(6951, "订单已退款");
        if (o.trade != 1) return refuse("订单未支付，不能退款");
        if (amount <= 0) return refuse("退款金额错误");
        if (amount > o.amount - o.refunded) return refuse("退款金额超过可退金额" + yuan(o.amount - o.refunded) + "元");
        refund(o, amount, emp, now);
        return succ("saleorder", order(o));
    }

    /** Money goes back where it came from (a member's cash, a pay code's wallet); a refund order records it. */
    private void refund(Order o, long amount, String emp, long when) {
        o.refunded += amount;
        if (o.m != null) o.m.cashC += amount;
        if (o.pc != null) o.pc.walletC += amount;
        if (o.refunded == o.amount) o.trade = -2;
        Order r = newOrder(amount, o.m, o.pc, emp);
        r.type = 1;
        r.trade = o.trade == -2 ? 2 : 1;
        r.payment = o.payment;
        r.created = when;
        r.no = number("RO", r);
    }

    private Map<String, Object> order(Order o) {
        return m("id", o.id, "sale_order_no", o.no, "sale_order_type", o.type, "order_type", 1, "trade_status", o.trade,
                "verify_status", 0, "delivery_status", 0, "refund_status", o.refunded == 0 ? 0 : o.trade == -2 ? 2 : 1,
                "refund_amount", money(o.refunded), "total_amount", money(o.amount), "payment", o.payment, "app_way", "POS",
                "create_date", time(o.created), "customer_name", o.m != null ? o.m.customer_name : o.pc.owner,
                "customer_sn", o.m != null ? o.m.customer_sn : "", "employee_id", num(o.employeeId, 0));
    }

    /** Sales (by sale time) and refunds (by refund time) between the dates, summed per payment channel. */
    private Map<String, Object> dayReport(String start, String end, String emp) {
        long from, to;
        try {
            from = LocalDateTime.parse(start, TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            to = LocalDateTime.parse(end, TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return refuse("日期格式错误");
        }
        Map<String, Long> sales = new LinkedHashMap<>(), refunds = new LinkedHashMap<>();
        for (Order o : orders) {
            if (o.created < from || o.created > to || emp != null && !emp.equals(o.employeeId)) continue;
            if (o.type == 0 && (o.trade == 1 || o.trade == -2)) sales.merge(o.payment, o.amount, Long::sum);
            if (o.type == 1) refunds.merge(o.payment, o.amount, Long::sum);
        }
        return succ("start_date", start, "end_date", end, "sale_list", sums(sales), "refund_list", sums(refunds),
                "recharge_list", new ArrayList<>());
    }

    private List<Object> sums(Map<String, Long> by) {
        List<Object> list = new ArrayList<>();
        by.forEach((k, v) -> list.add(m("name", k, "total_amount", money(v))));
        return list;
    }

    private Map<String, Object> customer(Seed.Member m) {
        return m("customer_id", m.customer_id, "customer_sn", m.customer_sn, "customer_name", m.customer_name,
                "phone_number", m.phone_number, "create_date", m.create_date, "cash", money(m.cashC),
                "subsidy", money(m.subsidyC), "balance", money(m.cashC + m.subsidyC));
    }

    private Order newOrder(long amount, Seed.Member m, Seed.PayCode pc, String emp) {
        Order o = new Order();
        o.id = seq++;
        o.amount = amount;
        o.m = m;
        o.pc = pc;
        o.employeeId = emp;
        o.created = System.currentTimeMillis();
        orders.add(o);
        return o;
    }

    private String number(String prefix, Order o) {
        return prefix + LocalDateTime.ofInstant(Instant.ofEpochMilli(o.created), ZoneId.systemDefault()).format(STAMP)
                + String.format("%04d", o.id);
    }

    private Order find(String no) {
        for (Order o : orders) if (o.no.equals(no)) return o;
        return null;
    }

    /** A member by card number, card face number (customer_sn), phone number or Alipay user id. */
    private Seed.Member findMember(String code) {
        if (code == null || code.trim().isEmpty()) return null;
        String c = code.trim();
        for (Seed.Member m : s.members) {
            if (c.equals(m.card_no) || c.equals(m.customer_sn) || c.equals(m.phone_number) || c.equals(m.user_id)) return m;
        }
        return null;
    }

    private Seed.Member member(String sn) {
        for (Seed.Member m : s.members) if (m.customer_sn.equals(sn)) return m;
        return null;
    }

    private Seed.PayCode payCode(String code) {
        for (Seed.PayCode pc : s.paycodes) if (code != null && pc.code.equals(code.trim())) return pc;
        return null;
    }

    // ---- small helpers ----

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static Map<String, Object> ok(Map<String, Object> data) {
        return m("code", 200, "message", "success", "data", data);
    }

    private static Map<String, Object> succ(Object... kv) {
        return succ(m(kv));
    }

    private static Map<String, Object> succ(Map<String, Object> data) {
        Map<String, Object> d = m("result_code", "SUCCESS", "result_msg", "成功");
        d.putAll(data);
        return ok(d);
    }

    private static Map<String, Object> refuse(String msg) {
        return ok(m("result_code", "FAIL", "result_msg", msg));
    }

    private static Map<String, Object> fail(int code, String msg) {
        return m("code", code, "message", msg, "data", m("result_msg", msg, "return_code", "FAIL", "return_msg", msg));
    }

    /** Yuan as a JSON number: whole amounts without decimals, others with two. */
    private static Object money(long c) {
        return c % 100 == 0 ? (Object) (c / 100) : BigDecimal.valueOf(c, 2);
    }

    private static String yuan(long c) {
        return BigDecimal.valueOf(c, 2).toPlainString();
    }

    private static long cents(double yuan) {
        return Math.round(yuan * 100);
    }

    /** Cents of a typed amount with at most two decimals; -1 when it is none. */
    private static long cents(String s) {
        try {
            BigDecimal b = new BigDecimal(s.trim());
            return b.stripTrailingZeros().scale() > 2 ? -1 : b.movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static int minutes(String hm) {
        String[] a = hm.split(":");
        return Integer.parseInt(a[0].trim()) * 60 + Integer.parseInt(a[1].trim());
    }

    private static String time(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(TIME);
    }
}
