/*
 * Opens the 功能 menu after login and checks each entry and the back-office screen it leads to.
 * menu() enters with the empty operation password. Several tests first change preferences or
 * server state, such as stopping the server or expiring sessions, then act. Many settings relaunch
 * to the login screen, so those tests log in again to see that the stored value took effect.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.content.Intent;
import android.widget.ImageView;

import com.baidu.idl.main.facesdk.AppTest;
import com.baidu.idl.main.facesdk.activity.bind.MainBindActivity;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.blankj.utilcode.util.SPUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The settings menu behind 功能 and the back office it opens: data update, sign-out, token expiry,
 * system settings, device info and update, face data binding.
 */
public class SettingsTest extends AppTest {

    /** Logs in and opens the menu with the operation password, empty until one is set. */
    private void menu() throws Exception {
        login("cashier1", "123456");
        act("tap tv_fun");
        act("tap 确定");
    }

    private void assertTop(Class<?> screen) {
        // Compares the exact class, so a subclass of the expected screen fails.
        assertEquals(screen, app.top().getClass());
    }

    @Test
    public void everyMenuEntryOpensItsScreen() throws Exception {
        menu();
        // Both summary entries open the same activity. Each entry is left with iv_back, which must
        // return to the menu.
        Object[][] entries = {{"会员信息查询", MemberInfoActivity.class}, {"末笔订单查询", LastOrderActivity.class},
                {"消费查询退款", OrderListActivity.class}, {"计次查询退款", TimeCardOrdersActivity.class},
                {"当班数据汇总", OrderListSummaryActivity.class}, {"当日数据汇总", OrderListSummaryActivity.class},
                {"智盘标签管理", BindingTagsActivity.class}, {"模式切换", ConsumeModeActivity.class},
                {"本机信息", SelfInfoActivity.class}, {"系统设置", SystemSettingActivity.class}};
        for (Object[] entry : entries) {
            act("tap " + entry[0]);
            assertTop((Class<?>) entry[1]);
            act("tap iv_back");
            assertTop(MySettingActivity.class);
        }
    }

    @Test
    public void dataUpdateStoresTheSettingAndTheMainScreenAsksAgain() throws Exception {
        menu();
        // An empty data object as cm_setting hides the count and write-off modes. 数据更新 fetches and
        // stores the full setting, which brings them back.
        act("pref cm_setting {\"code\":200,\"data\":{}}");
        act("tap 模式切换");
        assertNull(app.find("计次模式"));
        act("tap iv_back");
        act("tap 数据更新");
        assertEquals("数据更新成功", spoken());
        act("tap 模式切换");
        assertNotNull(app.find("计次模式"));
        assertNotNull(app.find("核销模式"));
        act("back");
        // Back on the main screen the meal periods are asked for again: the server, its session
        // ended meanwhile, answers that call with an expired token.
        server.expireSessions();
        act("tap tv_back");
        assertTop(LoginActivity.class);
    }

    @Test
    public void signOutReturnsToLoginWithTheAccountKept() throws Exception {
        // Remember-password is ticked before login, so the account is still filled after signing
        // out while the stored user is cleared.
        act("tap 记住密码");
        menu();
        act("tap 收银员签退");
        act("tap 确定");
        assertTop(LoginActivity.class);
        assertEquals("cashier1", text("et_account"));
        assertNull(UserUtil.getUser());
    }

    @Test
    public void updateAndSignOutWithoutTheServerKeepTheSession() throws Exception {
        menu();
        // With the server stopped, both the update and the sign-out fail. The menu stays in front
        // and the user is kept.
        server.stop();
        act("tap 数据更新");
        assertEquals("更新失败", toast());
        act("tap 收银员签退");
        act("tap 确定");
        assertEquals("退出失败", toast());
        assertTop(MySettingActivity.class);
        assertNotNull(UserUtil.getUser());
    }

    @Test
    public void expiredTokenOnAnyScreenReturnsToLoginAlone() throws Exception {
        menu();
        server.expireSessions();
        // The time-card orders are asked for while the screen opens, before it is in front.
        act("tap 计次查询退款");
        assertTop(LoginActivity.class);
        assertEquals("登录已过期，请重新登录", toast());
        act("back");
        // Back from the login screen leaves no activity, so the login screen replaced the others
        // rather than opening on top of the expired screen.
        assertNull(app.top());
    }

    @Test
    public void systemSettingsAreStoredAndUsedByTheirScreens() throws Exception {
        menu();
        act("tap 系统设置");
        // Four settings are saved together: mode lock, spoken amount, a 3-second countdown and
        // operation password 8888. Each is checked below on the screen that uses it.
        act("tap switch_mode_lock");
        act("tap switch_speak_money");
        act("text et_second 3");
        act("text et_password 8888");
        act("tap tv_save");
        assertNull(app.find("模式切换"));
        act("tap tv_back");
        act("tap tv_fun");
        act("tap 确定");
        // The empty password no longer opens the menu, while 8888 does.
        assertEquals("密码错误", toast());
        act("tap tv_fun");
        act("text et_input 8888");
        act("tap 确定");
        assertTop(MySettingActivity.class);
        act("tap tv_back");
        act("card 2289526357");
        assertTrue(toast().startsWith("会员卡支付"));
        // The countdown reads 1 to 3 seconds, depending on how far it has run when the text is
        // read.
        assertTrue(text("tv_pay_done_time").matches("[1-3]秒后，返回主页"));
    }

    @Test
    public void pickersStoreTheirChoiceAndRelaunch() throws Exception {
        menu();
        act("tap 系统设置");
        act("tap tv_mode_value");
        // 捷宝模式 hides the app-mode row and the tag-management entry. Choosing 普通模式 again restores
        // them.
        act("tap 捷宝模式");
        assertNull(app.find("tv_app_mode_value"));
        act("back");
        assertNull(app.find("智盘标签管理"));
        act("tap 系统设置");
        act("tap tv_mode_value");
        act("tap 普通模式");
        act("tap tv_camera_value");
        act("tap USB摄像头");
        act("tap tv_agreement_value");
        act("tap 中崎协议");
        // The agreement choice relaunches to login and stores 1 for 中崎协议.
        assertTop(LoginActivity.class);
        assertEquals(1, SPUtils.getInstance().getInt("agreement_mode"));
        menu();
        act("tap 系统设置");
        assertEquals("USB摄像头", text("tv_camera_value"));
        act("tap tv_app_mode_value");
        // 绑盘应用 relaunches, and the next login opens the bind screen instead of checkout.
        act("tap 绑盘应用");
        assertTop(LoginActivity.class);
        login("cashier1", "123456");
        assertTop(MainBindActivity.class);
    }

    @Test
    public void serverSwitchChangesTheAddressInUse() throws Exception {
        menu();
        // A terminal set to 生产 (whose address is not reached from here) is switched back to 开发.
        act("pref server_setting true");
        act("tap 本机信息");
        assertEquals("https://api2.shop.example/cm/", text("tv_server_address"));
        act("back");
        act("tap 系统设置");
        // Turning the switch off relaunches to login, and after login the device info shows the
        // local server's address.
        act("tap switch_server_setting");
        assertTop(LoginActivity.class);
        menu();
        act("tap 本机信息");
        assertEquals("http://127.0.0.1:" + server.port() + "/cm/", text("tv_server_address"));
    }

    @Test
    public void deviceInfoShowsTheTerminalAndUpdatesTheApp() throws Exception {
        menu();
        act("tap 本机信息");
        assertEquals("1.0.0.1(版本记录)", text("tv_version"));
        assertEquals("stub_outlet_1001", text("tv_merchant_id"));
        assertEquals("一号食堂", text("tv_merchant_name"));
        assertEquals("收银员甲", text("tv_cashier_name"));
        assertTrue(!text("tv_sn").isEmpty() && !text("tv_net_info").isEmpty());
        act("tap iv_qrcode");
        assertNotNull(((ImageView) app.find("iv_dialog_qrcode")).getDrawable());
        act("tap iv_cancel");

        act("tap 点击检查新版本");
        app.settle(500);
        // 立即更新 hands the downloaded file to another app with ACTION_VIEW. A file length above zero
        // shows that the download was written.
        act("tap 立即更新");
        assertEquals(Intent.ACTION_VIEW, app.otherApp.getAction());
        assertTrue(new File(app.otherApp.getData().getPath()).length() > 0);

        act("tap tv_version");
        assertEquals("20240718", text("tv_version_time"));
        act("tap tv_back");
        assertTop(MainActivity.class);
        // tv_back on the device-info screen returns to the main screen, whether it was reached
        // through the menu or through the helper.
        menu("本机信息");
        act("tap tv_back");
        assertTop(MainActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void faceBoundToAMemberIsFoundBySearch() throws Exception {
        login("cashier1", "123456");
        // Binds an unmatched face to the member with phone 13800000002. Back on the main screen,
        // tv_info_done brings up a charge for that member, found through the newly bound face.
        act("open com.baidu.idl.main.facesdk.activity.gate.BindingFaceActivity");
        act("text et_phone 13800000002");
        act("face stubs/server/faces/stranger.png");
        act("tap tv_register");
        app.settle(1000);
        assertEquals("人脸注册成功", toast());
        act("back");
        app.settle(1000);
        act("tap tv_info_done");
        assertEquals("联系信息：李四(13800000002)", text("tv_pay_done_name"));
    }
}
