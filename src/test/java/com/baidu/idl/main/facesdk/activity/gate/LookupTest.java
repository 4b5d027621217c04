/*
 * Exercises member lookup and last-order lookup after a cashier login. The card number is fed in
 * four ways: typed, by the scanner, by a face image and by an Alipay auth code. Preferences such
 * as mode_num and mode_value are written before login so the screens opened afterwards read them.
 * The unknown card 999 makes the app speak the server's failure and show no member panel. The
 * spoken wording differs between the two screens, with the same two parts in opposite order.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import com.baidu.idl.main.facesdk.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Jobs 15 and 16: a member and the member's last order, by typed card, scanner and face. */
public class LookupTest extends AppTest {

    @Test
    public void memberByTypedCardAndUnknownCard() throws Exception {
        login("cashier1", "123456");
        act("tap tv_vip_query");
        act("card 2289526357");
        sees("tv_member_name", "李四");
        assertEquals("13800000002", text("tv_phone_number"));
        assertEquals("C0002", text("tv_card_number"));
        assertEquals("2024-03-02 09:00:00", text("tv_register_time"));
        assertEquals("￥50.00", text("tv_cash"));
        assertEquals("￥30.00", text("tv_subsidy"));
        assertEquals("￥80.00", text("tv_balance"));

        act("card 999");
        heard("会员不存在查询会员失败");
        // After the failed lookup the member panel is not on screen at all, so the previous
        // member's details are not left showing.
        assertNull(app.find("linearlayout_member_info"));
    }

    @Test
    public void lastOrderByTypedCardFromTheMenu() throws Exception {
        login("cashier1", "123456");
        menu("末笔订单查询");
        act("card 2289526357");
        sees("tv_user_name", "李四");
        assertEquals("已完成", text("tv_order_status"));
        assertEquals("12.00", text("tv_order_amount"));
        assertEquals("会员卡", text("tv_pay_type"));
        assertEquals("C0002", text("tv_card_number"));
        // Order numbers differ from run to run, so only their SO prefix is checked.
        assertEquals("SO", text("tv_order_no").substring(0, 2));

        // 张三's last order is the refund that follows his partly refunded sale.
        act("card 1144201745");
        sees("tv_user_name", "张三");
        assertEquals("部分退款", text("tv_order_status"));
        assertEquals("5.00", text("tv_order_amount"));

        act("card 999");
        heard("查询会员失败会员不存在");
    }

    @Test
    public void scannerAndBaiduFaceFindTheMember() throws Exception {
        // mode_num 2 with mode_value 1 selects the scanner input and the Baidu face search used in
        // this test.
        act("pref mode_num 2");
        act("pref mode_value 1");
        login("cashier1", "123456");
        act("tap tv_vip_query");
        act("scan 2289526357");
        sees("tv_member_name", "李四");

        act("tap tv_back");
        menu("末笔订单查询");
        // An unmatched face is tried first: the search reports that no user was found, and the
        // same screen then accepts the known face.
        act("face stubs/server/faces/stranger.png");
        act("tap rl_face");
        heard("没有搜索到用户");

        act("face stubs/server/faces/face_zhangsan.png");
        act("tap rl_face");
        sees("tv_user_name", "张三");
    }

    @Test
    public void alipayFaceWithoutPhoneFindsTheMemberByCardFace() throws Exception {
        // mode_num 1 routes the face tap to Alipay face. The auth code carries no phone, so the
        // member is matched through the card face number, which the screen shows as C0004.
        act("pref mode_num 1");
        login("cashier1", "123456");
        act("tap tv_vip_query");
        act("tap rl_face");
        act("alipay AUTH0004");
        sees("tv_member_name", "赵六");
        assertEquals("C0004", text("tv_card_number"));
        assertEquals("￥80.00", text("tv_balance"));
    }
}
