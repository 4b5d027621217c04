/*
 * Shows the consume modes from UserUtil.getModeList in a two-column grid. Tapping a mode starts
 * MainActivity with check_consume set to true and consume_name set to that mode's text, clears the
 * screens above it, and closes this one. The back icon only closes the screen.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.adapter.ConsumeModeAdapter;
import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.baidu.idl.main.facesdk.view.GridDividerItemDecoration;
import com.example.datalibrary.listener.OnItemClickListener;
import com.gyf.immersionbar.ImmersionBar;

import java.util.List;

/**
 * 模式切换: lists the consume modes the user may use; the one picked is handed to MainActivity.
 */
public class ConsumeModeActivity extends BaseActivity implements View.OnClickListener, OnItemClickListener {
    private ImageView ivBack;
    private RecyclerView mRvMode;
    /**
     * Kept so a clicked position can be mapped back to its mode text; the adapter is given this
     * same list.
     */
    private List<String> modeData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consume_mode);
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.yellow).init();
        mActivity = this;
        initView();
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(this);
        modeData = UserUtil.getModeList();
        mRvMode = findViewById(R.id.rv_mode);
        GridLayoutManager manager = new GridLayoutManager(mActivity, 2);
        // 15 is the spacing handed to GridDividerItemDecoration between grid cells.
        mRvMode.addItemDecoration(new GridDividerItemDecoration(15));
        mRvMode.setLayoutManager(manager);
        ConsumeModeAdapter adapter = new ConsumeModeAdapter();
        adapter.setDataList(modeData);
        mRvMode.setAdapter(adapter);
        adapter.setItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }

    /**
     * MainActivity (singleTask) takes the mode in onNewIntent; the screens above it are closed.
     */
    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(mActivity, MainActivity.class);
        // check_consume marks the intent as a mode choice and consume_name carries the picked
        // text; position 0 gives the first listed mode.
        intent.putExtra("check_consume", true);
        intent.putExtra("consume_name", modeData.get(position));
        // CLEAR_TOP brings back an existing MainActivity and closes the activities above it,
        // instead of stacking a new instance on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
