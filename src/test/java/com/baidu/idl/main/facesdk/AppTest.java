package com.baidu.idl.main.facesdk;

import android.view.View;
import android.widget.TextView;

import com.baidu.idl.main.facesdk.constant.Constant;
import com.blankj.utilcode.util.SPUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Supplier;

import stubs.server.StubServer;
import stubs.start.Start;

import static org.junit.Assert.assertEquals;

/**
 * Runs the app from its launcher, as the start does, against a fresh stand-in server on a free port.
 * Native graphics as in the start: the screen is in touch mode, so no view holds the reader's keys.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected StubServer server;
    protected Start app;

    @Before
    public void startApp() throws Exception {
        server = StubServer.start(0);
        SPUtils.getInstance().put(Constant.KEY_DEV_SERVER, "http://127.0.0.1:" + server.port() + "/");
        app = new Start();
        app.launch();
        app.settle(300);
    }

    @After
    public void stopApp() throws Exception {
        app.closeAll();
        app.devices.stop();
        server.stop();
        // utilcode and EventBus keep statics across Robolectric's fresh applications.
        Field spMap = SPUtils.class.getDeclaredField("SP_UTILS_MAP");
        spMap.setAccessible(true);
        ((Map<?, ?>) spMap.get(null)).clear();
        EventBus.clearCaches();
    }

    /** Plays one action of the start (tap, text, card, key, back, wait, pref). */
    protected void act(String line) throws Exception {
        app.act(line);
    }

    protected void login(String user, String password) throws Exception {
        act("text et_account " + user);
        act("text et_pwd " + password);
        act("tap tv_login");
        app.settle(1000);
    }

    /** 功能, the operation password (none is set), then the menu entry. */
    protected void menu(String entry) throws Exception {
        act("tap tv_fun");
        act("tap tv_confirm");
        act("tap " + entry);
    }

    /** Asserts what shows once the reply is in (up to 10 s). */
    protected void sees(String want, Supplier<String> shown) {
        for (int i = 0; i < 100 && !want.equals(shown.get()); i++) {
            app.settle(100);
        }
        assertEquals(want, shown.get());
    }

    protected void sees(String id, String want) {
        sees(want, () -> text(id));
    }

    protected void heard(String want) {
        sees(want, this::toast);
    }

    /** The text of the shown view with this id name. */
    protected String text(String id) {
        View v = app.find(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    protected String toast() {
        return app.latestToast();
    }

    protected String spoken() {
        return app.latestSpoken();
    }
}
