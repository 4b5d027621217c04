/*
 * Drives the login screen through the shared test helpers: a correct login reaches the main screen
 * showing shop, cashier and consume mode; empty fields or a wrong password keep the login screen
 * and raise a toast; the server switch is stored in preferences. The first test depends on order:
 * ticking 记住密码 before the first login is what refills both fields after the restart, and unticking
 * it before the second login clears the stored pwd.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import com.baidu.idl.main.facesdk.AppTest;
import com.blankj.utilcode.util.SPUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTest {

    @Test
    public void cashierLogsInToTheCheckoutScreen() throws Exception {
        act("tap 记住密码");
        login("cashier1", "123456");
        assertTrue(app.top() instanceof MainActivity);
        assertEquals("一号食堂(收银员甲)", text("tv_shop_employee"));
        assertEquals("[餐段模式]", text("tv_name_consume_mode"));

        act("restart");
        assertEquals("cashier1", text("et_account"));
        assertEquals("123456", text("et_pwd"));
        act("tap 记住密码");
        act("tap tv_login");
        // The second login finishes asynchronously, so settling gives it time to rewrite the
        // stored preference before it is read.
        app.settle(1000);
        assertEquals("", SPUtils.getInstance().getString("pwd"));
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
        act("tap tv_login");
        assertEquals("账号不能为空", toast());
        act("text et_account cashier1");
        act("tap tv_login");
        assertEquals("密码不能为空", toast());
        login("cashier1", "nope");
        assertEquals("登录失败收银员帐号密码错误", toast());
        assertTrue(app.top() instanceof LoginActivity);
    }

    @Test
    public void serverSwitchIsStoredAndRelaunches() throws Exception {
        act("tap switch_server_setting");
        assertTrue(SPUtils.getInstance().getBoolean("server_setting"));
        assertTrue(app.top() instanceof LoginActivity);
        act("tap switch_server_setting");
        login("cashier1", "123456");
        assertTrue(app.top() instanceof MainActivity);
    }
}
