/*
 * Shows a fixed, hard-coded change log in a RecyclerView. onCreate reads app_type from SPUtils,
 * fills list in initData, sorts it with TimeComparator and then passes it to TimeAdapter. Sorting
 * comes before the adapter is created, so the first layout already uses the sorted order. The back
 * arrow only finishes, while the text back button returns to the home screen chosen by app_type.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.activity.bind.MainBindActivity;
import com.baidu.idl.main.facesdk.adapter.TimeAdapter;
import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.net.model.TimeData;
import com.baidu.idl.main.facesdk.utils.TimeComparator;
import com.blankj.utilcode.util.SPUtils;
import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VersionListActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = VersionListActivity.class.getSimpleName();

    private ImageView ivBack;
    private TextView tvBack;
    private RecyclerView rlView;
    TimeAdapter adapter;
    /**
     * Filled once in initData and passed to the adapter, which displays this list.
     */
    List<TimeData> list = new ArrayList<>();

    // 0 returns to MainActivity, otherwise to MainBindActivity
    private int APP_TYPE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_list);
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.yellow).init();
        mActivity = this;
        // SPUtils returns 0 when app_type was never stored, so the default return target is
        // MainActivity.
        APP_TYPE = SPUtils.getInstance().getInt("app_type", 0);
        initView();
        initData();
        // The displayed order is whatever TimeComparator defines, not the order in which entries
        // were added.
        Collections.sort(list, new TimeComparator());
        rlView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TimeAdapter(this, list);
        rlView.setAdapter(adapter);
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        tvBack = findViewById(R.id.tv_back);
        rlView = findViewById(R.id.rv_version_list);
        ivBack.setOnClickListener(this);
        tvBack.setOnClickListener(this);
    }

    private void initData(){
        // Each entry holds a date, a change text and a version; several entries share one version,
        // and their texts are numbered from 1 within it.
        list.add(new TimeData("20240707", "1.完成关于我们", "v0.0.3"));
        list.add(new TimeData("20240709", "1.完成解绑功能", "v0.0.6"));
        list.add(new TimeData("20240710", "1.退出登录时记住账号", "v0.0.7"));
        list.add(new TimeData("20240710", "2.支付成功会员余额显示修复", "v0.0.7"));
        list.add(new TimeData("20240710", "3.智盘间断重新读取", "v0.0.7"));
        list.add(new TimeData("20240711", "1.完善智盘主动模式读取", "v0.0.8"));
        list.add(new TimeData("20240711", "2.增加在线数据更新按键", "v0.0.8"));
        list.add(new TimeData("20240713", "1.普通模式获取快捷金额", "v0.0.9"));
        list.add(new TimeData("20240713", "2.新增称重模式", "v0.0.9"));
        list.add(new TimeData("20240713", "3.增加退款权限", "v0.0.9"));
        list.add(new TimeData("20240713", "4.网络连接断开处理", "v0.0.9"));
        list.add(new TimeData("20240716", "1.新增系统设置", "v0.0.10"));
        list.add(new TimeData("20240716", "2.新增本机信息", "v0.0.10"));
        list.add(new TimeData("20240716", "3.支持轮询", "v0.0.10"));
        list.add(new TimeData("20240716", "4.部分退款", "v0.0.10"));
        list.add(new TimeData("20240717", "1.新增会员查询", "v0.0.11"));
        list.add(new TimeData("20240717", "2.新增末笔查询", "v0.0.11"));
        list.add(new TimeData("20240717", "3.新增当班数据", "v0.0.11"));
        list.add(new TimeData("20240718", "1.消费方式自定义", "v0.0.12"));
        list.add(new TimeData("20240718", "2.增加临时菜品", "v0.0.12"));
        list.add(new TimeData("20240718", "3.修复弹窗bug", "v0.0.12"));
        list.add(new TimeData("20240718", "4.智盘模式增加临时菜品", "v0.0.12"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.tv_back) {
            // For example, with app_type 1 the target is MainBindActivity. CLEAR_TOP brings that
            // existing screen forward with the activities above it cleared, check_consume is
            // passed as false, and this screen finishes.
            Intent intent = new Intent(mActivity, (APP_TYPE == 0) ? MainActivity.class : MainBindActivity.class);
            intent.putExtra("check_consume", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
