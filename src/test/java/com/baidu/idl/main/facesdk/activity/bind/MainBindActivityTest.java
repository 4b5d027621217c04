/*
 * Drives the tray-binding screen end to end. Each test sets prefs, restarts into app_type 1 and
 * logs in, then lays trays on the reader, types codes or shows faces, and checks what is spoken
 * and shown. A tray bound in one step reads as bound later in the same test, because the server
 * keeps the binding.
 */
package com.baidu.idl.main.facesdk.activity.bind;

import android.view.View;
import android.widget.TextView;

import com.baidu.idl.main.facesdk.AppTest;
import com.baidu.idl.main.facesdk.activity.gate.LoginActivity;
import com.baidu.idl.main.facesdk.gatelibrary.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import stubs.device.VirtualPorts;
import stubs.start.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The tray-binding app (app_type 1), with trays on the start's RFID reader. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainBindActivityTest extends AppTest {

    private void open() throws Exception {
        // Written before restart so the restarted app reads app_type 1 and the login ends on
        // MainBindActivity.
        act("pref app_type 1");
        act("restart");
        login("cashier1", "123456");
        assertTrue(app.top() instanceof MainBindActivity);
    }

    /** Lays a tray on the YCD reader, which reports it once five reads agree. */
    private void lay(String uid) throws Exception {
        act("tags " + uid);
        // The 1000 ms lets the reader reach agreeing reads and the server reply arrive.
        app.settle(1000);
    }

    /** The text the customer display shows in this view; null when it is hidden or there is no display. */
    private String onDisplay(int id) {
        // Skips the main screen's own window, so only other windows, such as the customer display,
        // are searched.
        View screen = app.top().getWindow().getDecorView();
        for (View root : app.roots()) {
            View v = root == screen ? null : root.findViewById(id);
            if (v != null) {
                // The first window holding the id decides, even when the view is hidden, which
                // gives null.
                return v.isShown() ? ((TextView) v).getText().toString() : null;
            }
        }
        return null;
    }

    @Test
    public void trayIsReadBoundByTypedCodeAndUnbound() throws Exception {
        open();
        lay("E00401A000000001");
        assertEquals("餐盘已绑定", spoken());
        assertEquals("绑定人:张三", text("tv_bind_name"));
        assertEquals("手机号:13800000001", text("tv_bind_phone"));
        // An empty tags list takes the tray off; the 2000 ms lets the screen notice and clear the
        // bind info.
        act("tags");
        app.settle(2000);
        assertNull(text("tv_bind_name"));

        lay("E00401A000000005");
        assertEquals("餐盘可用，请绑定", spoken());
        // A typed member code while a free tray lies on the reader binds that tray to the member.
        act("card 13800000002");
        assertEquals("餐盘绑定成功", spoken());
        act("tags");
        app.settle(2000);
        lay("E00401A000000005");
        assertEquals("绑定人:李四", text("tv_bind_name"));
        act("tap bt_remove_bind");
        assertEquals("餐盘绑定已解除", spoken());
        assertNull(text("tv_bind_name"));
    }

    @Test
    public void zqReaderReportsTraysLaidOnAndTakenOff() throws Exception {
        // Set before open so the restart uses the ZQ reader, whose reports need no settle before
        // the asserts.
        act("pref agreement_mode 1");
        act("reader zq");
        open();
        act("tags E00401A000000001");
        assertEquals("绑定人:张三", text("tv_bind_name"));
        act("tags");
        assertNull(text("tv_bind_name"));

        // A frame that comes in two pieces counts once whole.
        byte[] frame = Devices.zqFrame(1, "E00401A000000004");
        // The 21-byte frame arrives as 9 then 12 bytes; the reader must hold the first piece and
        // report the tray only once the frame is whole.
        VirtualPorts.feed(Devices.READER, Arrays.copyOf(frame, 9));
        app.settle(300);
        VirtualPorts.feed(Devices.READER, Arrays.copyOfRange(frame, 9, 21));
        app.settle(600);
        assertEquals("绑定人:赵六", text("tv_bind_name"));
    }

    @Test
    public void baiduFaceBindsTheFreeTray() throws Exception {
        open();
        lay("E00401A000000006");
        assertEquals("餐盘可用，请绑定", spoken());
        act("face stubs/server/faces/face_zhangsan.png");
        sees("餐盘绑定成功", this::spoken);
        // Removing the face keeps it from being matched again after the tray is bound.
        act("face none");
        act("tags");
        app.settle(2000);
        lay("E00401A000000006");
        assertEquals("绑定人:张三", text("tv_bind_name"));
    }

    @Test
    public void alipayFaceBindsAndTheCustomerDisplayMirrors() throws Exception {
        act("display");
        act("pref mode_num 1");
        act("pref agreement_mode 1");
        act("reader zq");
        open();
        assertEquals(text("tv_date"), onDisplay(R.id.tv_date));
        // The customer display mirrors the main screen's date and shop line.
        assertEquals("一号食堂(收银员甲)", onDisplay(R.id.tv_shop_employee));

        act("tags E00401A000000004");
        assertEquals("绑定人:赵六", onDisplay(R.id.tv_bind_name));
        act("tap bt_remove_bind");
        assertEquals("餐盘绑定已解除", spoken());
        assertNull(onDisplay(R.id.tv_bind_name));
        act("tags");
        act("tags E00401A000000004");
        assertEquals("餐盘可用，请绑定", spoken());
        // The face button on the customer display; C0004 has no phone, so the Alipay user binds.
        act("tap cl_p_face_vip");
        act("alipay AUTH0004");
        sees("餐盘绑定成功", this::spoken);
        act("tags");
        act("tags E00401A000000004");
        assertEquals("绑定人:赵六", onDisplay(R.id.tv_bind_name));
    }

    @Test
    public void typedCodesStandAloneAndBindOnlyAFreeTray() throws Exception {
        open();
        String before = spoken();
        // With no tray on the reader, a typed code does nothing, so the last spoken text is
        // unchanged.
        act("card 123");
        assertEquals(before, spoken());
        lay("E00401A000000099");
        String unknown = spoken();
        // An unknown tray is not free, so a typed member code after it speaks nothing new.
        act("card 13800000003");
        assertEquals(unknown, spoken());
        act("tags");
        app.settle(2000);
        lay("E00401A000000005");
        // An unknown code on a free tray is refused with 会员不存在 and leaves the tray free for the
        // next code.
        act("card 99999");
        assertEquals("会员不存在", spoken());
        act("card 13800000003");
        assertEquals("餐盘绑定成功", spoken());
    }

    @Test
    public void settingsMenuNeedsThePasswordAndSignsOut() throws Exception {
        open();
        act("tap tv_fun");
        // A wrong operation password is refused; the empty one is then accepted because none is
        // set.
        act("text et_input 1234");
        act("tap tv_confirm");
        assertEquals("密码错误", spoken());
        act("tap tv_fun");
        act("tap tv_confirm");
        assertTrue(app.top() instanceof BindSettingActivity);
        for (String entry : new String[]{"收银员签退", "数据更新", "本机信息", "系统设置"}) {
            assertNotNull(entry, app.find(entry));
        }
        // The dish-tag entry of the other app type is absent from this menu.
        assertNull(app.find("智盘标签管理"));
        act("tap 系统设置");
        act("tap tv_back");
        assertTrue(app.top() instanceof MainBindActivity);
        act("tap tv_fun");
        act("tap tv_confirm");
        act("tap 收银员签退");
        act("tap 确定");
        assertTrue(app.top() instanceof LoginActivity);
    }

    @Test
    public void missingReaderIsSpoken() throws Exception {
        // Set before open, so the screen finds no reader when it starts.
        act("reader off");
        open();
        assertEquals("绑盘机器连接失败，请查看线路是否连接", spoken());
    }
}
