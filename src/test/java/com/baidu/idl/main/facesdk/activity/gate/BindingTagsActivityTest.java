/*
 * Tests the dish-tag management screen reached from the menu. The tests filter dishes by category,
 * bind state and search; bind tags placed on the reader to a picked dish; unbind one tag or a
 * batch; and check that the main screen reads tags once this screen is closed. Tag links persist
 * on the server within a test, so later steps see earlier binds.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import com.baidu.idl.main.facesdk.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Dish-tag management (智盘标签管理), with the dish tags on the start's RFID reader. */
public class BindingTagsActivityTest extends AppTest {

    private void open() throws Exception {
        login("cashier1", "123456");
        menu("智盘标签管理");
        // The 1000 ms lets both product pages load before the count is checked.
        app.settle(1000);
        assertTrue(app.top() instanceof BindingTagsActivity);
    }

    @Test
    public void placedTagsAreBoundToThePickedDish() throws Exception {
        open();
        // 213 products come in two pages of 200.
        assertEquals("当前列表共有213个商品", text("tv_dish_num"));
        act("tap 素菜");
        assertEquals("当前列表共有3个商品", text("tv_dish_num"));
        // The unbound filter applies within the chosen category, giving 2 of its 3 dishes;
        // tv_dish_all lifts the bind filter.
        act("tap tv_dish_unbind");
        assertEquals("当前列表共有2个商品", text("tv_dish_num"));
        act("tap tv_dish_all");
        act("tap et_search_dish");
        act("text et_search_dish 清炒");
        // ENTER runs the search typed into the field.
        act("key ENTER");
        assertEquals("当前列表共有1个商品", text("tv_dish_num"));

        act("tap 清炒时蔬");
        assertNotNull(app.find("确定要关联商品(清炒时蔬)吗?"));
        act("tap 确定");
        assertEquals("关联标签", text("tv_bind_title"));
        act("tags E004015000000098 E004015000000099");
        // The 1500 ms lets both tags be read and bound, so the count reaches 2.
        app.settle(1500);
        assertEquals("2", text("tv_bind_center_num"));
        assertEquals("绑定菜品成功", spoken());

        act("tap im_bind_delete");
        // Closing the bind panel and filtering by bound shows the dish now linked.
        act("tap tv_dish_bind");
        assertEquals("当前列表共有1个商品", text("tv_dish_num"));
        assertNotNull(app.find("清炒时蔬"));
    }

    @Test
    public void singleUnbindTakesExactlyOneLinkedTag() throws Exception {
        open();
        act("tap tv_un_bind");
        // With no tag the button only toasts. With two tags it speaks instead and opens no confirm
        // dialog.
        assertEquals("请放入单个标签", toast());
        act("tags E004015000000001 E004015000000003");
        act("tap tv_un_bind");
        assertNull(app.find("确定要解除该标签关联吗?"));
        assertEquals("请放入单个标签", spoken());

        // The reader's round of 15 reads ends before the tag taken off is forgotten.
        act("tags E004015000000001");
        // After this wait the reader holds just the one tag, so single unbind is allowed.
        app.settle(2000);
        act("tap tv_un_bind");
        act("tap 确定");
        app.settle(500);
        // Unbound now, so the tag is linked to nothing.
        act("tap tv_un_bind");
        act("tap 确定");
        assertEquals("该标签没有关联商品信息。", spoken());
    }

    @Test
    public void batchUnbindCountsTheTagsItFrees() throws Exception {
        open();
        act("tap tv_dish_un_bind_all");
        assertEquals("请放入标签", toast());
        act("tags E004015000000001 E004015000000002 E004015000000003");
        act("tap tv_dish_un_bind_all");
        act("tap 确定");
        // Batch mode toggles the button's text and frees each tag placed while it is on.
        assertEquals("取消解绑", text("tv_dish_un_bind_all"));
        assertEquals("已解除", text("tv_bind_left"));
        app.settle(1500);
        assertEquals("3", text("tv_bind_center_num"));
        act("tap tv_dish_un_bind_all");
        assertEquals("批量解绑", text("tv_dish_un_bind_all"));

        // a tag bound again is freed again, and a new batch counts from nothing
        act("tags E004015000000001");
        app.settle(2000);
        act("tap 红烧肉");
        act("tap 确定");
        // The tag is bound again while batch mode is off; the next batch starts at 0, so it counts
        // 1, not 4.
        app.settle(1500);
        act("tap im_bind_delete");
        act("tap tv_dish_un_bind_all");
        act("tap 确定");
        app.settle(1500);
        assertEquals("1", text("tv_bind_center_num"));
    }

    @Test
    public void closedScreenLeavesTheTagsToTheMainScreen() throws Exception {
        // Smart-tray mode makes the main screen the one reading tags once this screen closes.
        act("pref consume_name 智盘模式");
        open();
        act("tap 素菜");
        act("tap 清炒时蔬");
        act("tap 确定");
        act("tap iv_back");
        // The first back leaves the bind panel and the second leaves the screen.
        act("tap iv_back");
        assertTrue(app.top() instanceof MainActivity);
        // the main screen reports the tag no dish has, and nothing binds it
        act("tags E004015000000005 E004015000000099");
        app.settle(3000);
        assertNotNull(app.find("有1个标签未关联菜品"));
        assertEquals("请将标签放于智盘上读取", toast());
    }

    @Test
    public void missingReaderIsReported() throws Exception {
        act("reader off");
        open();
        assertEquals("智盘无法连接，请查看线路是否正常。", spoken());
    }
}
