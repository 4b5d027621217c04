package com.baidu.idl.main.facesdk.activity.gate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.idl.main.facesdk.net.event.TokenExpiredEvent;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.blankj.utilcode.util.SPUtils;
import com.example.datalibrary.GlobalDialogManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Locale;

/**
 * Base of every screen: the activity reference the screens and services use, spoken toasts, and
 * the return to the login screen on sign-out or an expired token.
 */
public class BaseActivity extends AppCompatActivity {
    protected Activity mActivity;
    private TextToSpeech textToSpeech;

    /**
     * Every screen listens from its creation on, so that an expired token reported before the screen
     * is in front (its first requests go out in onCreate) is not lost.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setLanguage(Locale.CHINA);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        textToSpeech.shutdown();
    }

    /**
     * Shows the text and speaks it. Callable from any thread; an empty text does nothing.
     */
    public void toastAndSpeak(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            }
        });
    }

    /**
     * HttpUtil posts this when the server answers 101 or 403; the request's listener is not called.
     * The first screen to hear it signs out (the login screen then closes the others); later replies
     * of the same session find the user gone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenExpired(TokenExpiredEvent event) {
        if (UserUtil.getUser() == null) {
            return;
        }
        GlobalDialogManager.getInstance().dismiss2();
        localLogout(true);
    }

    /**
     * Drops the stored user and returns to the login screen. The remembered account, password and
     * check box (account, pwd, ck) stay.
     *
     * @param isExpired true when the token expired, false after a sign-out the server confirmed
     */
    protected void localLogout(boolean isExpired) {
        SPUtils.getInstance().remove("user");
        if (isExpired) {
            toastAndSpeak("登录已过期，请重新登录");
        }
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
