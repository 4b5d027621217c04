/*
 * Tests each device path on the main screen by feeding virtual ports and faces and checking the
 * dish rows, totals, pay-done views and spoken text. resetDevices clears the NFC reader's statics
 * and the serial port before each test, so no reader opened earlier carries over. resetAlipay
 * restores the Alipay wait that one test shortens. until polls in real time up to 20 s, while pass
 * moves the main looper's clock ahead so screen timers fire without real waiting.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.SerialPort;
import com.baidu.idl.main.facesdk.AppTest;
import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.blankj.utilcode.util.SPUtils;
import com.galvefen.nfc.uartnfc.CardReaderDevice;
import com.galvefen.pboc.EMV_APP;
import com.galvefen.pboc.EMV_GPO;
import com.galvefen.util.CardReaderUtils;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubs.device.AlipayFace;
import stubs.device.VirtualPorts;
import stubs.start.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The devices on the main screen: tag and tray reader, 捷宝 NFC reader and scanner, camera face, Alipay
 * face, customer display.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicesTest extends AppTest {

    @Before
    public void resetDevices() {
        // getInstance builds a new reader only once instance is null, so each test starts from an
        // unopened reader.
        CardReaderDevice.instance = null;
        CardReaderDevice.initCount = 0;
        CardReaderDevice.cardReaderInited = false;
        SerialPort.deInit();
        SPUtils.getInstance().put("pay_time_second", "1");
    }

    @After
    public void resetAlipay() {
        // Restores the wait lowered to 300 ms in alipayFaceAndTheCustomerDisplay, which makes face
        // pay time out.
        AlipayFace.setWaitMillis(10000);
    }

    @Test
    public void smartTrayListsTaggedDishesAndChargesThemOnce() throws Exception {
        act("pref consume_name 智盘模式");
        login("cashier1", "123456");
        act("tags E004015000000001 E004015000000002 E004015000000004");
        // Two tags of one dish merge into one row with count 2, so three tags give two rows: 24.00
        // + 6.00 is 30.00.
        until(() -> rows().size() == 2);
        assertEquals(Arrays.asList("红烧肉 2 ￥24.00", "番茄炒蛋 1 ￥6.00"), rows());
        assertEquals("3", text("tv_dish_number"));
        assertEquals("30.00", text("tv_dish_money"));

        // A temporary item adds a third row, and the total becomes 33.50. bt_re_ai reads the tags
        // again and drops it, so the total returns to 30.00.
        act("tap bt_edit_amount");
        act("text et_input 3.5");
        act("tap 确定");
        assertEquals("临时商品 1 ￥3.50", rows().get(2));
        assertEquals("33.50", text("tv_dish_money"));
        act("tap bt_re_ai");
        until(() -> rows().size() == 2);
        assertEquals("30.00", text("tv_dish_money"));

        act("card 1144201745");
        until(() -> text("tv_pay_done_amount_num") != null);
        assertEquals("￥30.00", text("tv_pay_done_amount_num"));
        assertEquals("联系信息：张三(13800000001)", text("tv_pay_done_name"));
        // Lets the pay-done screen time out back to ordering before the next tags.
        pass(1500);
        // the charged tags stay on the reader with a new dish and a tag no dish has
        act("tags E004015000000001 E004015000000002 E004015000000004 E004015000000006 E004015000000099");
        until(() -> app.find("有1个标签未关联菜品") != null);
        assertEquals(Arrays.asList("紫菜蛋花汤 1 ￥2.00"), rows());
        // the notice stays until confirmed, and the reader reads again after it
        act("back");
        assertNotNull(app.find("有1个标签未关联菜品"));
        // Tags changed while the notice is open are read only after 确定, so the list then holds
        // only the new dish.
        act("tags E004015000000003");
        act("tap 确定");
        until(() -> rows().equals(Arrays.asList("宫保鸡丁 1 ￥10.00")));
    }

    @Test
    public void smartTrayReadsTagsAfterAChargeInAnotherMode() throws Exception {
        login("cashier1", "123456");
        act("card 1144201745");
        until(() -> text("tv_pay_done_name") != null);
        pass(1500);
        menu("模式切换");
        act("tap 智盘模式");
        // A charge in the default mode must not keep smart-tray mode from reading tags after the
        // switch.
        act("tags E004015000000005");
        until(() -> rows().size() == 1);
    }

    @Test
    public void tagReaderKeepsWholeTagsOfSplitAndPartialFrames() throws Exception {
        act("pref consume_name 智盘模式");
        login("cashier1", "123456");
        for (int i = 0; i < 16; i++) {
            feed(Devices.READER, "E004015000000003");
            // Each round splits one tag across two writes and ends with a cut-off tag that runs
            // into the next round's first tag. The expected rows hold only the two whole tags, and
            // the absent 提示 dialog shows that the fragment was not taken as an unknown tag.
            feed(Devices.READER, "\r\nE004015000000005\r\nE0040150");
        }
        until(() -> !rows().isEmpty());
        assertEquals(Arrays.asList("宫保鸡丁 1 ￥10.00", "米饭 1 ￥1.00"), rows());
        assertNull(app.find("提示"));
    }

    @Test
    public void weighedTrayShowsItsOrderAndPaysByPolledCode() throws Exception {
        act("pref consume_name 减重消费模式");
        login("cashier1", "123456");
        act("tags E00401A000000001");
        until(() -> rows().size() == 3);
        assertEquals(Arrays.asList("红烧肉 1 ￥12.00", "米饭 2 ￥2.00", "番茄炒蛋 1 ￥6.00"), rows());
        assertEquals("20.0", text("tv_dish_money"));
        // Each delete removes one line of the tray's order; the last line can't be deleted, and a
        // toast says so.
        act("tap bt_dish_delete");
        until(() -> rows().size() == 2);
        act("tap bt_dish_delete");
        until(() -> rows().size() == 1);
        assertEquals(Arrays.asList("番茄炒蛋 1 ￥6.00"), rows());
        act("tap bt_dish_delete");
        assertEquals("菜品不能全部删除", toast());
        act("tap bt_edit_amount");
        act("text et_input 9.9");
        act("tap 确定");
        until(() -> "9.9".equals(text("tv_dish_money")));

        // another tray in its place at once
        act("tags E00401A000000003");
        until(() -> "13.0".equals(text("tv_dish_money")));
        assertEquals(2, rows().size());
        act("tap bt_cancel_ai");
        // Cancelling clears the rows and resets the total to 0.00.
        until(() -> rows().isEmpty());
        assertEquals("0.00", text("tv_dish_money"));

        act("tags E00401A000000002");
        until(() -> "17.6".equals(text("tv_dish_money")));
        // Removing the tray clears the order, and laying it again fetches it again before the code
        // pays.
        act("tags");
        until(() -> rows().isEmpty());
        act("tags E00401A000000002");
        until(() -> rows().size() == 3);
        act("card 134567890123456789");
        until(() -> text("tv_pay_done_amount_num") != null);
        assertEquals("￥17.60", text("tv_pay_done_amount_num"));
        assertEquals("支付方式：微信支付", text("tv_pay_done_type"));
    }

    @Test
    public void trayOrderEndedElsewhereSpeaksTheReplyAndFreesThePayment() throws Exception {
        act("pref consume_name 减重消费模式");
        login("cashier1", "123456");
        act("tags E00401A000000001");
        until(() -> rows().size() == 3);
        // Cancels the order on the server from another cashier's session, so each later step on it
        // fails. The server's reply text comes before the screen's own failure suffix.
        otherTerminal("cancelScaleOrder", "outlet_id", "1001", "order_id", "50001");

        act("tap bt_edit_amount");
        act("text et_input 9.9");
        act("tap 确定");
        until(() -> String.valueOf(toast()).endsWith("修改总价失败"));
        assertEquals("订单不存在修改总价失败", toast());
        act("card 1144201745");
        until(() -> String.valueOf(toast()).endsWith("支付失败"));
        assertEquals("订单不存在支付失败", toast());
        act("tap bt_cancel_ai");
        until(() -> String.valueOf(toast()).endsWith("取消订单失败"));
        assertEquals("订单不存在取消订单失败", toast());

        // A new tray still loads and pays, so the failed order doesn't block payment.
        act("tags E00401A000000002");
        until(() -> "17.6".equals(text("tv_dish_money")));
        act("card 2289526357");
        until(() -> text("tv_pay_done_name") != null);
        assertEquals("联系信息：李四(13800000002)", text("tv_pay_done_name"));
    }

    @Test
    public void jiebaoNfcCardAndScannerChargeOnAReopenedMainScreen() throws Exception {
        act("pref mode_value 1");
        // The password is remembered, so after restart the login needs only a tap.
        act("tap 记住密码");
        login("cashier1", "123456");
        act("restart");
        act("tap tv_login");
        // The time-limit text gains a bracket once the main screen is ready to charge.
        until(() -> String.valueOf(text("tv_time_limit_time")).contains("["));
        act("nfc 11223344");
        until(() -> text("tv_pay_done_name") != null);
        assertEquals("联系信息：张三(13800000001)", text("tv_pay_done_name"));
        assertEquals("消费方式：刷卡/刷码", text("tv_pay_done_payment"));
        // 3500 ms lets the pay-done screen close before the scanner charges.
        pass(3500);
        act("scan 281234567890123456");
        until(() -> text("tv_pay_done_type") != null);
        assertEquals("支付方式：支付宝支付", text("tv_pay_done_type"));
    }

    @Test
    public void nfcReadersTakeOnlyGoodFramesOfTheirModel() {
        // the model the terminal's key names, and a card-number reply of it with a bad status (FXW,
        // CR) or for another command (ICM)
        String[][] models = {{"12", "FXWCardReader", "AA000601001122334471BB"},
                {"13", "CRCardReader", "AABB0A0000000502011122334401"}, {"14", "ICMCardReader", "00000404001122334408"}};
        // Each model reads the card fed on its port and returns the number in lowercase hex.
        for (String[] model : models) {
            CardReaderDevice reader = reader(model[0]);
            assertEquals(model[1], CardReaderDevice.cardReader.getClass().getSimpleName());
            app.devices.act("nfc", "99AABBCC");
            assertEquals(model[1], "99aabbcc", reader.readCardNo());
            reader.deInitCardReader();
        }
        for (String[] model : models) {
            // attach answers every command with the fixed frame, and each of those replies must
            // give an empty card number.
            VirtualPorts.attach(Devices.NFC, data -> CardReaderUtils.hexToByteArr(model[2]));
            CardReaderDevice reader = reader(model[0]);
            assertEquals(model[1], "", reader.readCardNo());
            reader.deInitCardReader();
        }
        // a reply cut short before its status byte, to an M1 block read and write
        VirtualPorts.attach(Devices.NFC, data -> CardReaderUtils.hexToByteArr("AA0015"));
        CardReaderDevice reader = reader("12");
        byte[] key = CardReaderUtils.hexToByteArr("FFFFFFFFFFFF");
        // The reply is too short for a status byte, so the block read gives null and the write
        // gives false.
        assertNull(reader.readM1CardChunkData(0, 4, key));
        assertFalse(reader.writeM1CardChunkData(0, 4, key, new byte[16]));
        reader.deInitCardReader();
    }

    @Test
    public void bankCardRepliesKeepTheFirstTagInsideTheirTemplates() {
        // an application select reply whose BF0C opens with the log entry, and a GPO reply whose 77
        // has a one-byte length
        EMV_APP select = new EMV_APP("6F2F8408A000000333010101A523500A50424F432044454249548701019F38099F7A019F02065F2A02BF0C059F4D020B0A");
        // Checks the first tag inside each template is parsed: the log entry in the select reply,
        // and the AIP and card number in the GPO reply.
        assertEquals("0B0A", select.logEntry);
        EMV_GPO gpo = new EMV_GPO("771E82027C0057136222021000112233D25122010000000000000F9F36020001");
        assertEquals("7C00", gpo.aip);
        assertEquals("6222021000112233", gpo.getBankCardNo());
    }

    @Test
    public void baiduFaceConfirmsOrChargesTheFoundMember() throws Exception {
        login("cashier1", "123456");
        act("face stubs/server/faces/face_zhangsan.png");
        until(() -> text("tv_info_done") != null);
        assertEquals("请确认消费信息", spoken());
        // Taking the face away keeps it from being matched again after the confirm.
        act("face none");
        act("tap tv_info_done");
        until(() -> text("tv_pay_done_name") != null);
        assertEquals("联系信息：张三(13800000001)", text("tv_pay_done_name"));
        assertEquals("消费方式：刷脸会员", text("tv_pay_done_payment"));
        pass(3500);
        // 3500 ms lets the pay-done screen close so the next face is searched.
        act("face stubs/server/faces/stranger.png");
        until(() -> "没有搜索到用户".equals(spoken()));

        act("face none");
        // With custom_done false, the restarted app charges the found member without asking for a
        // confirm.
        act("pref custom_done false");
        act("restart");
        login("cashier1", "123456");
        act("face stubs/server/faces/face_lisi.png");
        until(() -> text("tv_pay_done_name") != null);
        assertEquals("联系信息：李四(13800000002)", text("tv_pay_done_name"));
    }

    @Test
    public void alipayFaceAndTheCustomerDisplay() throws Exception {
        act("display");
        act("pref mode_num 1");
        login("cashier1", "123456");
        View display = customerDisplay();
        // The customer display shows the same shop and cashier line as the main screen.
        assertEquals("一号食堂(收银员甲)", ((TextView) display.findViewById(R.id.tv_shop_employee)).getText().toString());

        act("tap cl_ali_face_pay");
        act("alipay 281234567890123456");
        until(() -> text("tv_pay_done_payment") != null);
        assertEquals("消费方式：刷脸支付", text("tv_pay_done_payment"));
        // The amount on the customer display must equal the main screen's.
        assertEquals(text("tv_pay_done_amount_num"),
                ((TextView) display.findViewById(R.id.tv_pay_done_amount_num)).getText().toString());
        pass(1500);
        act("tap cl_p_face_vip");
        act("alipay AUTH0004");
        until(() -> text("tv_pay_done_name") != null);
        assertEquals("联系信息：赵六", text("tv_pay_done_name"));
        pass(1500);
        // 300 ms is shorter than the face pay waits, so the payment fails and 刷脸支付失败 is spoken.
        AlipayFace.setWaitMillis(300);
        act("tap cl_p_face_pay");
        until(() -> "刷脸支付失败".equals(spoken()));
    }

    /** The NFC reader of this model, opened. */
    private CardReaderDevice reader(String model) {
        // Clears the cached reader so getInstance builds one for the model just set.
        CardReaderDevice.instance = null;
        app.devices.act("nfc", "model " + model);
        CardReaderDevice reader = CardReaderDevice.getInstance();
        reader.initCardReader();
        return reader;
    }

    /** The dish rows on the main screen: "name num amount". */
    private List<String> rows() {
        RecyclerView rv = app.top().findViewById(R.id.rv_dish_list);
        List<String> rows = new ArrayList<>();
        // Reads only the laid-out child views, and none while the list is hidden, so a hidden list
        // gives an empty list.
        for (int i = 0; rv.isShown() && i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_dish_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_dish_num)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_dish_amount)).getText());
        }
        return rows;
    }

    /** Lets time pass until done holds; fails after 20 s. */
    private void until(BooleanSupplier done) {
        // The 20 s deadline is measured on the real clock, while each settle runs the app for 100
        // ms between checks.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); app.settle(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Lets the main screen's timers run this long at once. */
    private void pass(long millis) {
        // idleFor moves the looper's clock ahead, so timers of this length fire at once; the
        // settle then runs what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        app.settle(100);
    }

    /** The window on the customer display. */
    private View customerDisplay() {
        for (View root : app.roots()) {
            // Display 0 is the default display, so any root on another display is the customer
            // display.
            if (root.getDisplay().getDisplayId() != 0) {
                return root;
            }
        }
        throw new AssertionError("nothing on the customer display");
    }

    private void feed(String port, String text) {
        VirtualPorts.feed(port, text.getBytes(StandardCharsets.UTF_8));
        app.settle(50);
    }

    /** Another cashier's terminal calls the shop. */
    private void otherTerminal(String name, String... params) throws Exception {
        OkHttpClient http = new OkHttpClient();
        String base = "http://127.0.0.1:" + server.port() + "/cm/";
        // Logs in as a second cashier and takes the token from the data field of the reply.
        String login = http.newCall(new Request.Builder().url(base + "login").post(new FormBody.Builder()
                .add("username", "cashier2").add("password", "654321").build()).build()).execute().body().string();
        FormBody.Builder form = new FormBody.Builder().add("appid", "stub_outlet_1001")
                .add("token", JsonParser.parseString(login).getAsJsonObject().getAsJsonObject("data").get("token").getAsString());
        for (int i = 0; i < params.length; i += 2) {
            // params alternate name and value, so an odd count would read past the end.
            form.add(params[i], params[i + 1]);
        }
        // Only the HTTP status is checked; the reply body is not read.
        assertTrue(http.newCall(new Request.Builder().url(base + name).post(form.build()).build()).execute().isSuccessful());
    }
}
