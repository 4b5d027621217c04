/*
 * Covers the checkout screen: clock, meal-period charges, fixed and typed amounts, pay-code
 * polling, time-card modes, network loss, choice of meal period and unexpected reply codes. The
 * app's timers run on Robolectric's main looper, so fastForward advances it one second at a time
 * and lets server replies land between steps; six seconds closes the payment panel. periods()
 * replaces the meal-period reply on the activity and recomputes the current period without a
 * server call. The last test starts a local HttpServer whose replies refuse the charges.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.os.Looper;
import android.widget.TextView;

import com.baidu.idl.main.facesdk.AppTest;
import com.baidu.idl.main.facesdk.net.model.BusinessHoursOptionResultBean;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawn as the start draws (with legacy graphics an Enter with no focus clicks a header button). */
public class MainActivityTest extends AppTest {

    /**
     * Valid only while MainActivity is on top; otherwise the cast throws ClassCastException.
     */
    private MainActivity main() {
        return (MainActivity) app.top();
    }

    /** Lets the app's timers run the given seconds at once, the server's replies arriving meanwhile. */
    private void fastForward(int seconds) {
        // Idling in one-second steps, rather than in one long jump, lets each reply be settled
        // before the next timer fires, so chained status polls advance as they would in real time.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            app.settle(100);
        }
    }

    /** 功能, the operation password (none is set), 模式切换, the mode. */
    private void switchMode(String mode) throws Exception {
        menu("模式切换");
        act("tap " + mode);
        // The header shows the chosen mode in brackets, for example 定额模式 becomes [定额模式].
        assertEquals("[" + mode + "]", text("tv_name_consume_mode"));
    }

    @Test
    public void clockKeepsTickingAfterTheLookupScreens() throws Exception {
        login("cashier1", "123456");
        // Only the date prefix is compared, because the rest of the field holds the time, which
        // moves on.
        assertTrue(text("tv_date").startsWith(new SimpleDateFormat("yyyy年MM月dd日").format(new Date())));
        act("tap tv_vip_query");
        assertTrue(app.top() instanceof MemberInfoActivity);
        act("tap tv_back");
        act("tap tv_shop_query");
        assertTrue(app.top() instanceof OrderListActivity);
        act("back");
        ((TextView) app.find("tv_date")).setText("");
        app.settle(2500);
        assertFalse(text("tv_date").isEmpty());
    }

    @Test
    public void mealPeriodChargeShowsThePanelSpeaksAndCountsBack() throws Exception {
        login("cashier1", "123456");
        // In meal mode the charge is the current period's amount. It is read from the header so
        // the test follows whatever period is in effect.
        String amount = text("tv_time_limit_amount");
        act("card 1144201745");
        // The panel repeats the header amount with its ￥ sign. The balance check strips that sign
        // with substring(1): a ￥12.00 period gives 305.00 − 12.00 = ￥293.00.
        assertEquals(amount, text("tv_pay_done_amount_num"));
        assertEquals("联系信息：张三(13800000001)", text("tv_pay_done_name"));
        assertEquals("卡面号码：C0001", text("tv_pay_done_code"));
        assertEquals("消费方式：刷卡/刷码", text("tv_pay_done_payment"));
        assertEquals("支付方式：会员卡支付", text("tv_pay_done_type"));
        // 张三 holds 300.00 in the seed, and 5.00 refunded today.
        assertEquals("￥" + new BigDecimal("305.00").subtract(new BigDecimal(amount.substring(1))),
                text("tv_pay_done_balance"));
        assertEquals("支付成功", spoken());
        // Six seconds outlasts the panel's countdown, after which its views are gone.
        fastForward(6);
        assertNull(app.find("tv_pay_done_amount_num"));

        menu("系统设置");
        // With spoken amounts switched on, the voice names the pay type and the sum, for example
        // 会员卡支付12.00元 for a ￥12.00 period.
        act("tap switch_speak_money");
        act("back");
        act("back");
        act("card 2289526357");
        assertEquals("会员卡支付" + amount.substring(1) + "元", spoken());
        fastForward(6);

        // a countdown cut short by another screen still ends, and the next card charges
        act("card 1144201745");
        // Opening another screen in the middle of the countdown takes the main screen out of
        // front. Coming back with iv_back must still find the panel closed and charge the next
        // card.
        act("open " + BindingFaceActivity.class.getName());
        act("tap iv_back");
        assertNull(app.find("tv_pay_done_amount_num"));
        act("card 2289526357");
        assertEquals("联系信息：李四(13800000002)", text("tv_pay_done_name"));
    }

    @Test
    public void fixedAmountIsSetWithKeysAndChargesEachCard() throws Exception {
        login("cashier1", "123456");
        act("tap tv_fun");
        act("text et_input 999");
        act("tap tv_confirm");
        // The wrong operation password is spoken and the menu stays shut.
        assertEquals("密码错误", spoken());
        assertTrue(app.top() instanceof MainActivity);

        switchMode("定额模式");
        // F3, then 1, 2, the point, 5 and Enter set the fixed amount to 12.50. The second card is
        // charged the same, so the amount stays set from one charge to the next.
        for (String key : new String[]{"F3", "1", "2", "PERIOD", "5", "ENTER"}) {
            act("key " + key);
        }
        act("card 1144201745");
        assertEquals("￥12.50", text("tv_pay_done_amount_num"));
        fastForward(6);
        act("card 2289526357");
        assertEquals("￥12.50", text("tv_pay_done_amount_num"));
        assertEquals("联系信息：李四(13800000002)", text("tv_pay_done_name"));
    }

    @Test
    public void typedAmountChargesOnceAndQuickAmountsCharge() throws Exception {
        login("cashier1", "123456");
        switchMode("普通模式");
        // F2 alone leaves the main screen in front; tv_confirm then opens the settings menu,
        // because no operation password is set.
        act("key F2");
        assertTrue(app.top() instanceof MainActivity);
        act("tap tv_confirm");
        assertTrue(app.top() instanceof MySettingActivity);
        act("back");

        // The typed 3.50 is charged once, and the field reads 0.00 again when the panel closes.
        // The quick-amount button then sets 5.00 for the next card.
        for (String key : new String[]{"3", "PERIOD", "5", "ENTER"}) {
            act("key " + key);
        }
        act("card 1144201745");
        assertEquals("￥3.50", text("tv_pay_done_amount_num"));
        fastForward(6);
        assertEquals("0.00", text("et_normal_payment"));
        act("tap tv_normal_quick_3");
        act("card 2289526357");
        assertEquals("￥5.00", text("tv_pay_done_amount_num"));
        fastForward(6);
        // a tapped field leaves touch mode: the reader's Enter still reaches the screen
        act("tap et_normal_payment");
        act("key 6");
        act("key ENTER");
        act("card 1144201745");
        assertEquals("￥6.00", text("tv_pay_done_amount_num"));
    }

    @Test
    public void malformedAmountIsRefusedAndZeroStaysSilent() throws Exception {
        login("cashier1", "123456");
        switchMode("普通模式");
        // Two decimal points make 1..5 unreadable as an amount: the card is refused by voice and
        // the field is reset to 0.00.
        for (String key : new String[]{"1", "PERIOD", "PERIOD", "5", "ENTER"}) {
            act("key " + key);
        }
        act("card 1144201745");
        assertEquals("输入金额有误，请重新输入", spoken());
        assertEquals("0.00", text("et_normal_payment"));

        // Enter on the reset field leaves 0.00, which is refused with the same words and opens no
        // panel.
        act("key ENTER");
        act("card 1144201745");
        assertEquals("输入金额有误，请重新输入", spoken());
        assertNull(app.find("tv_pay_done_amount_num"));
    }

    @Test
    public void pendingPayCodeIsPolledUntilSettledFailedOrTimedOut() throws Exception {
        login("cashier1", "123456");
        // An 18-digit pay code is charged asynchronously. The loading popup stays up while its
        // status is polled, and within four seconds the settled WeChat payment fills the panel.
        act("card 134567890123456789");
        assertTrue(main().loadingPopup.isShown());
        fastForward(4);
        assertEquals("支付方式：微信支付", text("tv_pay_done_type"));
        assertFalse(main().loadingPopup.isShown());
        fastForward(6);

        // This code fails for lack of balance; speaking the reason ends the polling and hides the
        // popup.
        act("card 130000000000000001");
        fastForward(3);
        assertEquals("用户余额不足，支付失败", spoken());
        assertFalse(main().loadingPopup.isShown());

        // This code stays in paying; after 32 seconds the polling gives up with the still-paying
        // words, the popup is gone and a member card charges normally again.
        act("card 139999999999999999");
        fastForward(32);
        assertEquals("用户支付中，请稍候", spoken());
        assertFalse(main().loadingPopup.isShown());
        act("card 1144201745");
        assertEquals("联系信息：张三(13800000001)", text("tv_pay_done_name"));
    }

    @Test
    public void timeCardCheckAndWriteOffModes() throws Exception {
        login("cashier1", "123456");
        switchMode("计次模式");
        act("card 1144201745");
        // 计次模式 takes one use from the member's time card. A member with no time card is refused by
        // voice.
        assertEquals("消费一次", text("tv_pay_done_amount_num"));
        assertEquals("计次成功", spoken());
        fastForward(6);
        act("card 2289526357");
        assertEquals("该会员没有次卡计次失败", spoken());

        switchMode("核次模式");
        // In 核次 and 核销 modes the scanned value is a time-card QR or voucher code rather than a
        // member card, and the panel's contact line holds the name only.
        act("card TCQR0001");
        assertEquals("核次成功", text("tv_pay_done_amount_num"));
        assertEquals("联系信息：李四", text("tv_pay_done_name"));
        fastForward(6);

        switchMode("核销模式");
        act("card VO0001");
        assertEquals("核销成功", text("tv_pay_done_amount_num"));
        assertEquals("联系信息：张三", text("tv_pay_done_name"));
    }

    @Test
    public void networkLossShowsTheFullScreenPopupUntilRestored() throws Exception {
        login("cashier1", "123456");
        act("network off");
        // The popup is found by its own text. Tapping tv_back dismisses it even while the network
        // is still off.
        assertNotNull(app.find("网络已断开"));
        act("network on");
        assertNull(app.find("网络已断开"));
        act("network off");
        act("tap tv_back");
        assertNull(app.find("网络已断开"));
        act("network on");
    }

    @Test
    public void mealPeriodIsTheFirstHoldingNowAndNoneRefusesCards() throws Exception {
        login("cashier1", "123456");
        LocalTime now = LocalTime.now();
        // later has not begun. crossing runs from now−2 to now−3 minutes, so it wraps past
        // midnight and holds now. holding runs from now−60 to now+60. Both crossing and holding
        // hold; the first in list order wins, giving 夜宵 at ￥8.00.
        String later = period("早餐", now.plusMinutes(60), now.plusMinutes(120), "6");
        // Ends a minute before it starts: it crosses midnight and holds every other minute.
        String crossing = period("夜宵", now.minusMinutes(2), now.minusMinutes(3), "8");
        String holding = period("午餐", now.minusMinutes(60), now.plusMinutes(60), "12");
        periods(later + "," + crossing + "," + holding);
        // The header shows the name and an HH:mm range, for example 夜宵[11:58-11:57] at 12:00.
        assertEquals("夜宵[" + now.minusMinutes(2).toString().substring(0, 5) + "-"
                + now.minusMinutes(3).toString().substring(0, 5) + "]", text("tv_time_limit_time"));
        assertEquals("￥8.00", text("tv_time_limit_amount"));

        // With only the later period listed none holds, so the header reads 暂无餐段 and a card is
        // refused.
        periods(later);
        assertEquals("暂无餐段", text("tv_time_limit_amount"));
        act("card 1144201745");
        assertEquals("当前不在就餐时间", spoken());
    }

    @Test
    public void mealPeriodThatEndsGivesWayToTheOneHoldingNow() throws Exception {
        login("cashier1", "123456");
        LocalTime now = LocalTime.now();
        periods(period("早餐", now.minusMinutes(60), now.plusMinutes(60), "6") + ","
                + period("午餐", now.minusMinutes(60), now.plusMinutes(60), "12"));
        // Both periods hold, and the first in the list, at 6.00, is chosen.
        assertEquals("￥6.00", text("tv_time_limit_amount"));
        // 早餐 is over: the clock's checks drop it, then find 午餐
        main().settingBean.endDate = now.minusMinutes(2).toString().substring(0, 5);
        sees("tv_time_limit_amount", "￥12.00");
    }

    /**
     * LocalTime.toString gives HH:mm or HH:mm:ss with optional fractions, so substring(0, 5) keeps
     * HH:mm in every case.
     */
    private static String period(String name, LocalTime start, LocalTime end, String amount) {
        return "{\"name\":\"" + name + "\",\"amount\":\"" + amount + "\",\"start_date\":\"" + start.toString().substring(0, 5)
                + "\",\"end_date\":\"" + end.toString().substring(0, 5) + "\"}";
    }

    private void periods(String list) {
        // Builds the same reply bean the server's answer would fill, with result SUCCESS and the
        // given list.
        main().businessHoursOptionResultBean = new Gson().fromJson("{\"code\":200,\"data\":{\"result_code\":\"SUCCESS\","
                + "\"business_hours_setting\":[" + list + "]}}", BusinessHoursOptionResultBean.class);
        // Clearing settingBean drops the period chosen earlier, so the recomputation starts from
        // the new list.
        main().settingBean = null;
        main().getBusinessHoursOptionItem();
    }

    @Test
    public void otherReplyCodesEndTheChargeAndThePolling() throws Exception {
        // A shop that refuses the cashier's outlet (1503) except for pay codes, which stay pending
        // until the status query answers 8006.
        HttpServer shop = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        shop.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Paths that do not end in checkoutOrder, which are the status polls, get 8006.
            // Checkouts whose form body holds card_no=13, which are pay codes, get USERPAYING.
            // Every other checkout gets 1503.
            byte[] reply = (!x.getRequestURI().getPath().endsWith("checkoutOrder") ? "{\"code\":8006,\"data\":{}}"
                    : body.contains("card_no=13") ? "{\"code\":200,\"data\":{\"result_code\":\"USERPAYING\",\"order_no\":\"SO1\"}}"
                    : "{\"code\":1503,\"data\":{}}").getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 body, which is what the reader
            // expects.
            x.sendResponseHeaders(200, reply.length);
            x.getResponseBody().write(reply);
            x.close();
        });
        shop.start();
        try {
            login("cashier1", "123456");
            // Pointing dev_server at this server after login sends the following charges there.
            act("pref dev_server http://127.0.0.1:" + shop.getAddress().getPort() + "/");
            act("card 1144201745");
            assertEquals("商户不匹配，一般是传入的 appid 不是登录的商户支付失败", spoken());
            act("card 134567890123456789");
            // The pending code's first poll receives 8006, which ends the polling with its message
            // and hides the popup.
            fastForward(3);
            assertEquals("支付方式未配置支付失败", spoken());
            assertFalse(main().loadingPopup.isShown());

            // Switching back to the usual server shows that the refusals left nothing behind that
            // blocks the next charge.
            act("pref dev_server http://127.0.0.1:" + server.port() + "/");
            act("card 1144201745");
            assertEquals("联系信息：张三(13800000001)", text("tv_pay_done_name"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            shop.stop(0);
        }
    }
}
