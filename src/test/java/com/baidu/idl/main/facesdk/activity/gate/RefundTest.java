/*
 * Drives the cashier's order list, its refunds, the time-card orders with their revokes, and the
 * shift and day summaries, all against the seeded orders. refund() opens the refund dialog, which
 * is prefilled with the refundable remainder, fills amount and password and confirms. One test
 * uses reflection to change the server's refund setting before login so that no password is asked.
 * The summaries add the meal-period charges made in the test to the seeded sales.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import com.baidu.idl.main.facesdk.AppTest;
import com.blankj.utilcode.util.SPUtils;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Jobs 17-19: the cashier's orders and refunds, time-card orders and revokes, the summaries. */
public class RefundTest extends AppTest {

    /**
     * A null password leaves the password field alone, for the dialog that has none.
     */
    private void refund(String amount, String password) throws Exception {
        act("tap tv_quash");
        act("text et_refund_money " + amount);
        if (password != null) {
            act("text et_refund_pwd " + password);
        }
        act("tap tv_confirm");
    }

    @Test
    public void ordersPageAndPartialRefundsReduceWhatIsLeft() throws Exception {
        login("cashier1", "123456");
        act("tap tv_shop_query");
        sees("tv_total_order", "第 1 笔/共 2 笔");
        assertEquals("张三", text("tv_customer_name"));
        assertEquals("15.00 元", text("tv_order_money"));
        assertEquals("(已退款 5.00 元)", text("tv_refund_money"));
        act("tap tv_previous");
        assertEquals("已经是第一页了", toast());
        act("tap tv_next");
        assertEquals("李四", text("tv_customer_name"));
        act("tap tv_next");
        assertEquals("已经是最后一页了", toast());
        act("tap tv_previous");

        act("tap tv_quash");
        // A 15.00 order with 5.00 already refunded leaves 10.00, which is the prefill.
        assertEquals("10.00", text("et_refund_money"));
        act("tap tv_cancel");
        // Refunding 2.50 more makes 7.50 refunded, leaving 15.00 − 7.50 = 7.50 as the next
        // prefill.
        refund("2.50", "8888");
        heard("退款成功");
        sees("tv_refund_money", "(已退款 7.50 元)");
        act("tap tv_quash");
        assertEquals("7.50", text("et_refund_money"));
        act("tap tv_cancel");

        // A fully refunded order leaves the list; with none left the no-data view shows.
        refund("7.50", "8888");
        // The fully refunded order leaves the list, so one order of one remains.
        sees("tv_total_order", "第 1 笔/共 1 笔");
        refund("12", "8888");
        // The lambda form of sees is given the condition to check: ll_nodata is found once the
        // last order is gone.
        sees("true", () -> String.valueOf(app.find("ll_nodata") != null));
        assertNull(app.find("tv_quash"));
    }

    @Test
    public void refundAmountsAndPasswordAreChecked() throws Exception {
        login("cashier1", "123456");
        act("tap tv_shop_query");
        sees("tv_customer_name", "张三");
        // The checks run in turn: empty amount, more than two decimals, 0.01 over the 10.00
        // remaining, then a wrong password. Cancelling after each closes the dialog so the next
        // refund() can open it again.
        refund("", "8888");
        assertEquals("请输入退款金额", toast());
        act("tap tv_cancel");
        refund("1.234", "8888");
        assertEquals("请输入正确的退款金额", toast());
        act("tap tv_cancel");
        refund("10.01", "8888");
        assertEquals("已超出最大退款金额", toast());
        act("tap tv_cancel");
        refund("10", "1111");
        heard("密码校验失败，退款密码错误");
        act("tap tv_cancel");
        // The server refuses a zero refund: its message, not success.
        refund("0", "8888");
        heard("退款金额错误退款失败");
        // The refused zero refund leaves the refunded total unchanged.
        assertEquals("(已退款 5.00 元)", text("tv_refund_money"));
    }

    @Test
    public void noPasswordAskedWhenTheServerWantsNone() throws Exception {
        // Follows server.shop.s.refund_setting by reflection and sets its password to 0 before
        // login, so the app reads a setting that asks for no password.
        Object setting = field(field(field(server, "shop"), "s"), "refund_setting");
        Field password = setting.getClass().getDeclaredField("password");
        password.setAccessible(true);
        password.setInt(setting, 0);
        login("cashier1", "123456");
        act("tap tv_shop_query");
        sees("tv_customer_name", "张三");
        act("tap tv_quash");
        assertNull(app.find("et_refund_pwd"));
        // With no password field, confirming the prefilled remainder refunds it. The order leaves
        // the list and the next customer moves to the front.
        act("tap tv_confirm");
        heard("退款成功");
        sees("tv_customer_name", "李四");
    }

    /**
     * getDeclaredField looks only at the object's own class, so an inherited field throws
     * NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void timeCardOrdersPageAndRevoke() throws Exception {
        // Count mode and a one-second countdown are set before login, so the screen starts in
        // count mode and each panel closes within the 1.5-second settle that follows.
        SPUtils.getInstance().put("consume_name", "计次模式");
        SPUtils.getInstance().put("pay_time_second", "1");
        login("cashier1", "123456");
        act("card 1144201745");
        heard("计次成功");
        app.settle(1500);
        act("card 1144201745");
        app.settle(1500);
        menu("计次查询退款");
        sees("tv_total_order", "第 1 笔/共 2 笔");
        assertEquals("张三", text("tv_customer_name"));
        assertEquals("已刷一次", text("tv_info"));
        act("tap tv_next");
        assertEquals("第 2 笔/共 2 笔", text("tv_total_order"));
        act("tap tv_next");
        assertEquals("已经是最后一页了", toast());
        // Each revoke removes the shown order: from two to one, then to none.
        act("tap tv_quash");
        sees("tv_total_order", "第 1 笔/共 1 笔");
        act("tap tv_quash");
        sees("true", () -> String.valueOf(app.find("ll_nodata") != null));
    }

    @Test
    public void shiftAndDaySummariesSumTheOrdersByChannel() throws Exception {
        SPUtils.getInstance().put("pay_time_second", "1");
        login("cashier1", "123456");
        // The header amount without its ￥ sign, for example ￥12.00 gives 12.0.
        double meal = Double.parseDouble(text("tv_time_limit_amount").substring(1));
        act("card 2289526357");
        heard("支付成功");
        app.settle(1500);
        // This pay code settles as Alipay and is charged the same meal amount as the member card.
        act("card 281234567890123456");
        sees("tv_pay_done_type", "支付方式：支付宝支付");
        app.settle(1500);

        menu("当班数据汇总");
        sees("tv_consumption_vip", "会员消费： " + money(meal));
        assertEquals("收银员甲", text("tv_cashier_name"));
        assertEquals("支付宝消费： " + money(meal), text("tv_consumption_alipay"));
        // With a 12.00 meal: member 12.00, Alipay 12.00, total 24.00, refunds 0.00, net 24.00.
        assertEquals(money(2 * meal), text("tv_consumption_summary"));
        assertEquals("0.00", text("tv_refund_summary"));
        assertEquals(money(2 * meal), text("tv_net_income"));

        act("back");
        act("tap 当日数据汇总");
        // The outlet's day: the seeded sales (27.00 by card, 8.50 Alipay by cashier2) and refund (5.00).
        sees("tv_consumption_vip", "会员消费： " + money(27 + meal));
        assertEquals("支付宝消费： " + money(8.5 + meal), text("tv_consumption_alipay"));
        assertEquals("会员退款： 5.00", text("tv_refund_vip"));
        // Net is 27 + 8.5 − 5 + 2·meal = 30.5 + 2·meal, for example 54.50 with a 12.00 meal.
        assertEquals(money(30.5 + 2 * meal), text("tv_net_income"));
    }

    private static String money(double yuan) {
        // Two decimals, so 24.0 gives 24.00, matching the screens' text.
        return String.format("%.2f", yuan);
    }
}
