/*
 * Shows a two-column grid of function entries for the signed-in user and routes each tapped entry,
 * by its exact label text, either to another screen or to a network action. The list comes from
 * getFunList, chosen by the saved lock flag, and is refilled in place in onRestart so that a
 * changed flag shows up after returning from a sub-screen. Two entries act on this screen. The
 * sign-out entry asks for confirmation, then posts the user's appid and token to the logout
 * endpoint. The data-update entry posts the same pair to fetch settings, saves them and marks a
 * reload result for the caller. Both requests show a blocking dialog that every callback
 * dismisses.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.adapter.FunAdapter;
import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.net.OnTXResultListener;
import com.baidu.idl.main.facesdk.net.manager.APIService;
import com.baidu.idl.main.facesdk.net.model.CmSettingResultBean;
import com.baidu.idl.main.facesdk.net.model.LogoutResultBean;
import com.baidu.idl.main.facesdk.net.utils.HttpUtil;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.baidu.idl.main.facesdk.view.GridDividerItemDecoration;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.example.datalibrary.GlobalDialogManager;
import com.example.datalibrary.listener.OnItemClickListener;
import com.example.datalibrary.listener.OnRemoveListener;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.util.List;

import okhttp3.FormBody;

public class MySettingActivity extends BaseActivity implements View.OnClickListener, OnItemClickListener, OnRemoveListener {
    private static final String TAG = "MySettingActivity";
    private ImageView ivBack;
    private TextView tvBack;
    private RecyclerView mRvFun;
    /**
     * The list the adapter was given; onRestart mutates this same instance, so it must not be
     * reassigned.
     */
    List<String> funData;
    private FunAdapter funAdapter;
    /**
     * Saved mode count, default 1; it and MODE_VALUE only choose the sign-out popup width.
     */
    private int APP_NUM = 1;
    private int MODE_VALUE = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_setting);
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.yellow).init();
        mActivity = this;
        // Read once at creation, and not re-read in onRestart, so a mode change made on a
        // sub-screen keeps the old popup width until the activity is recreated.
        APP_NUM = SPUtils.getInstance().getInt("mode_num", 1);
        MODE_VALUE = SPUtils.getInstance().getInt("mode_value", 0);
        initView();
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        tvBack = findViewById(R.id.tv_back);
        tvBack.setOnClickListener(this);
        // False when the flag was never saved.
        boolean isLock = SPUtils.getInstance().getBoolean("mode_lock", false);
        funData = getFunList(isLock);
        mRvFun = findViewById(R.id.rv_fun);
        // Two columns with a 15 spacing decoration between cells.
        GridLayoutManager manager = new GridLayoutManager(mActivity, 2);
        GridDividerItemDecoration decoration = new GridDividerItemDecoration(15);
        mRvFun.addItemDecoration(decoration);
        mRvFun.setLayoutManager(manager);
        funAdapter = new FunAdapter();
        funAdapter.setDataList(funData);
        mRvFun.setAdapter(funAdapter);
        funAdapter.setItemClickListener(this);
        funAdapter.setOnRemoveListener(this);
    }

    /**
     * The entries the grid lists; BindSettingActivity lists the bind app's instead.
     */
    protected List<String> getFunList(boolean isLock) {
        // Overridable so a subclass can supply its own entry list; the grid and click routing stay
        // the same.
        return UserUtil.getFunList(isLock);
    }

    @Override
    public void onClick(View v) {
        // The back arrow and the back text both just close the screen.
        if (v.getId() == R.id.iv_back) {
            finish();
        }
        if (v.getId() == R.id.tv_back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRemove(int position) {

    }

    @Override
    public void onItemClick(View view, int position) {
        // Labels are compared exactly, so an entry whose text matches none of these branches does
        // nothing when tapped.
        String funName = funData.get(position);
        if (StringUtils.equals(funName, "收银员签退")) {
            int btnWidth;
            // Popup width examples: mode count 1 gives 400; mode count 2 with mode value 0 gives
            // 350; mode count 2 with any other mode value gives 300.
            if (APP_NUM == 1) {
                btnWidth = 400;
            } else {
                if (MODE_VALUE == 0) {
                    btnWidth = 350;
                } else {
                    btnWidth = 300;
                }
            }
            new XPopup.Builder(mActivity).popupWidth(btnWidth).asConfirm("提示", "确定收银员签退交班吗?",
                    new OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // The logout request is sent only after the user confirms; dismissing
                            // the popup sends nothing.
                            logout();
                        }
                    })
                    .show();
        } else if (StringUtils.equals(funName, "会员信息查询")) {
            startActivity(new Intent(mActivity, MemberInfoActivity.class));
        } else if (StringUtils.equals(funName, "末笔订单查询")) {
            startActivity(new Intent(mActivity, LastOrderActivity.class));
        } else if (StringUtils.equals(funName, "消费查询退款")) {
            startActivity(new Intent(mActivity, OrderListActivity.class));
        } else if (StringUtils.equals(funName, "计次查询退款")) {
            startActivity(new Intent(mActivity, TimeCardOrdersActivity.class));
        } else if (StringUtils.equals(funName, "当班数据汇总")) {
            // Both summary entries open the same screen, and the label passed as "title" is the
            // only thing that tells them apart.
            Intent intent = new Intent(mActivity, OrderListSummaryActivity.class);
            intent.putExtra("title", funName);
            startActivity(intent);
        } else if (StringUtils.equals(funName, "当日数据汇总")) {
            Intent intent = new Intent(mActivity, OrderListSummaryActivity.class);
            intent.putExtra("title", funName);
            startActivity(intent);
        } else if (StringUtils.equals(funName, "刷脸数据绑定")) {
            startActivity(new Intent(mActivity, BindingFaceActivity.class));
        } else if (StringUtils.equals(funName, "模式切换")) {
            startActivity(new Intent(mActivity, ConsumeModeActivity.class));
        } else if (StringUtils.equals(funName, "数据更新")) {
            // The request is asynchronous, so the result below is set right after it is sent,
            // before its reply arrives.
            getCmSetting();
            Intent intent = new Intent();
            intent.putExtra("reload", true);
            // Tells the caller that started this screen for a result to reload, via the "reload"
            // extra.
            setResult(RESULT_OK, intent);
        } else if (StringUtils.equals(funName, "智盘标签管理")) {
            startActivity(new Intent(mActivity, BindingTagsActivity.class));
        } else if (StringUtils.equals(funName, "本机信息")) {
            startActivity(new Intent(mActivity, SelfInfoActivity.class));
        } else if (StringUtils.equals(funName, "系统设置")) {
            startActivity(new Intent(mActivity, SystemSettingActivity.class));
        }
    }

    private void getCmSetting() {
        // The blocking dialog is dismissed in both onResult and onError.
        GlobalDialogManager.getInstance().show2(mActivity, "正在更新，请稍后...");
        FormBody.Builder builder = new FormBody.Builder();
        // Reads appid and token from the stored user; the request cannot be built without a
        // signed-in user.
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        // init is called before each request, here and in logout.
        APIService.getInstance().init();
        APIService.getInstance().getCmSetting(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                GlobalDialogManager.getInstance().dismiss2();
                if (result != null) {
                    // The parser is built with the nested DataBean type through HttpUtil, unlike
                    // logout, which uses a plain Gson.
                    CmSettingResultBean bean = HttpUtil.getInstance().initGosn(CmSettingResultBean.DataBean.class).fromJson(result, CmSettingResultBean.class);
                    // Saving needs both HTTP-level code 200 and a resultCode of "success",
                    // ignoring case. A 200 with any other resultCode reports the server's
                    // resultMsg. A non-200 code is turned into a message by
                    // UserUtil.getErrorString.
                    if (bean.code == 200) {
                        if (StringUtils.equalsIgnoreCase(bean.data.resultCode, "success")) {
                            UserUtil.saveCmSetting(bean);
                            toastAndSpeak("数据更新成功");
                        } else {
                            toastAndSpeak("更新失败" + bean.data.resultMsg);
                        }
                    } else {
                        toastAndSpeak("更新失败" + UserUtil.getErrorString(bean.code));
                    }
                } else {
                    // A null body counts as a failure, the same as onError.
                    toastAndSpeak("更新失败");
                }
            }

            @Override
            public void onError(final Exception error) {
                GlobalDialogManager.getInstance().dismiss2();
                toastAndSpeak("更新失败");
            }
        });
    }

    private void logout() {
        // Same request shape as getCmSetting: a blocking dialog, then appid and token as form
        // fields.
        GlobalDialogManager.getInstance().show2(mActivity, "正在退出，请稍后...");
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        APIService.getInstance().logout(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                GlobalDialogManager.getInstance().dismiss2();
                if (result != null) {
                    LogoutResultBean bean = new Gson().fromJson(result, LogoutResultBean.class);
                    // Only code 200 leads to the local sign-out. Any other code, a null body or an
                    // error shows the same failure message and leaves the user signed in.
                    if (bean.code == 200) {
                        // Hands off to the base class's localLogout with false.
                        localLogout(false);
                    } else {
                        toastAndSpeak("退出失败");
                    }
                } else {
                    toastAndSpeak("退出失败");
                }
            }

            @Override
            public void onError(final Exception error) {
                GlobalDialogManager.getInstance().dismiss2();
                toastAndSpeak("退出失败");
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-read on each return so that a lock change made on a sub-screen changes which entries
        // are listed.
        boolean isLock = SPUtils.getInstance().getBoolean("mode_lock", false);
        // Refilled in place: the adapter holds this same list.
        funData.clear();
        funData.addAll(getFunList(isLock));
        // A full refresh, since the list's length and order may both have changed.
        funAdapter.notifyDataSetChanged();
    }
}
