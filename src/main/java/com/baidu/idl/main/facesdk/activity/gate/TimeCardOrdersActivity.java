package com.baidu.idl.main.facesdk.activity.gate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.net.OnTXResultListener;
import com.baidu.idl.main.facesdk.net.manager.APIService;
import com.baidu.idl.main.facesdk.net.model.RefundTimeCardResultBean;
import com.baidu.idl.main.facesdk.net.model.TimeCardResultBean;
import com.baidu.idl.main.facesdk.net.utils.HttpUtil;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.blankj.utilcode.util.StringUtils;
import com.example.datalibrary.GlobalDialogManager;
import com.gyf.immersionbar.ImmersionBar;

import java.util.List;

import okhttp3.FormBody;

/**
 * Shows the current employee's time-card sale orders one at a time, with previous/next paging and
 * a button to revoke the order on screen.
 */
public class TimeCardOrdersActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = TimeCardOrdersActivity.class.getSimpleName();

    private ImageView ivBack;
    private TextView tvBack;
    private TextView tvTitle;
    private LinearLayout llNoData;
    private ScrollView scrollView;

    //主界面
    private TextView tvCustomerName;
    private TextView tvOrderTime;
    private TextView tvOrderNo;
    private TextView tvInfo;
    private TextView tvPayType;
    private TextView tvCardNo;
    private TextView tvTotalOrder;
    //底部
    private TextView tvQuash;
    private TextView tvPrevious;
    private TextView tvNext;

    /**
     * Null until the first query succeeds, and replaced by each later successful query.
     */
    private List<TimeCardResultBean.DataBean.ListBean> list;
    /**
     * Index of the order on screen. It stays within 0..list.size()-1 while the list has entries,
     * and is 0 after every reload.
     */
    private int mPostion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_card_orders);
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.yellow)
                .init();
        mActivity = this;
        initView();
        getTimeCardOrdersByEmployee();
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);

        llNoData = findViewById(R.id.ll_nodata);
        scrollView = findViewById(R.id.sc_content);

        tvCustomerName = findViewById(R.id.tv_customer_name);
        tvOrderTime = findViewById(R.id.tv_order_time);
        tvOrderNo = findViewById(R.id.tv_order_no);
        tvInfo = findViewById(R.id.tv_info);
        tvPayType = findViewById(R.id.tv_pay_type);
        tvCardNo = findViewById(R.id.tv_card_no);
        tvTotalOrder = findViewById(R.id.tv_total_order);

        tvQuash = findViewById(R.id.tv_quash);
        tvPrevious = findViewById(R.id.tv_previous);
        tvNext = findViewById(R.id.tv_next);

        ivBack.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        tvPrevious.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        tvQuash.setOnClickListener(this);
    }

    /**
     * Expects postion to be a valid index when the list has entries. A null or empty list shows
     * the no-data view instead. Example: postion 0 of 3 orders shows "第 1 笔/共 3 笔".
     */
    private void processData(int postion){
        if(list != null && list.size() > 0){
            TimeCardResultBean.DataBean.ListBean listBean = list.get(postion);
            llNoData.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            tvTotalOrder.setText("第 " + (postion + 1) + " 笔/共 " + list.size() + " 笔");
            tvOrderTime.setText(listBean.createDate);
            tvOrderNo.setText(listBean.orderNo);
            tvInfo.setText("已刷一次");
            tvPayType.setText("刷脸/扫码/刷卡");
            tvCustomerName.setText(listBean.customerName);
            tvCardNo.setText(listBean.customerSn);
        }else {
            llNoData.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.tv_back) {
            // Goes back to MainActivity instead of the previous screen. With CLEAR_TOP, an
            // existing MainActivity in the task has the activities above it removed.
            Intent intent = new Intent(mActivity, MainActivity.class);
            intent.putExtra("check_consume", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }else if(v.getId() == R.id.tv_previous){
            // Position 0 is the first order, so going back stops there.
            if(mPostion > 0){
                mPostion -= 1;
                processData(mPostion);
            }else {
                toastAndSpeak("已经是第一页了");
            }
        }else if(v.getId() == R.id.tv_next){
            // The list check covers clicks before the first load. The last valid index is size-1.
            if(list != null && mPostion < (list.size() - 1)){
                mPostion += 1;
                processData(mPostion);
            }else {
                toastAndSpeak("已经是最后一页了");
            }
        }else if(v.getId() == R.id.tv_quash){
            // nothing to refund until orders are loaded
            if (list != null && mPostion < list.size()) {
                TimeCardResultBean.DataBean.ListBean listBean = list.get(mPostion);
                // Revokes the order on screen. A successful revoke reloads the whole list.
                refundTimeCardOrder(listBean.orderNo);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //次卡售卖订单查询
    private void getTimeCardOrdersByEmployee(){
        // Every path through the callback below dismisses this dialog, including errors, so it
        // never stays on screen after a reply.
        GlobalDialogManager.getInstance().show2(mActivity, "正在查询，请稍后...");
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("employee_id", UserUtil.getUser().data.employee.employeeId);
        APIService.getInstance().getTimeCardOrdersByEmployee(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                GlobalDialogManager.getInstance().dismiss2();
                if (result != null) {
                    TimeCardResultBean bean = HttpUtil.getInstance().initGosn(TimeCardResultBean.DataBean.class).fromJson(result, TimeCardResultBean.class);
                    if (bean.code == 200) {
                        // The reloaded list may be shorter than before, for example after a
                        // revoke. Starting again at 0 keeps the index valid.
                        mPostion = 0;
                        list = bean.data.list;
                        processData(mPostion);
                    } else {
                        // Only code 200 counts as success. Any other code is shown with its error
                        // text.
                        toastAndSpeak("查询失败" + UserUtil.getErrorString(bean.code));
                    }
                } else {
                    toastAndSpeak("查询失败");
                }
            }

            @Override
            public void onError(final Exception error) {
                GlobalDialogManager.getInstance().dismiss2();
                toastAndSpeak("查询失败");
            }
        });
    }

    //次卡售卖订单撤销
    private void refundTimeCardOrder(String order_no){
        GlobalDialogManager.getInstance().show2(mActivity, "正在撤销，请稍后...");
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("order_no", order_no);
        APIService.getInstance().refundTimeCardOrder(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                GlobalDialogManager.getInstance().dismiss2();
                if (result != null) {
                    RefundTimeCardResultBean bean = HttpUtil.getInstance().initGosn(RefundTimeCardResultBean.DataBean.class).fromJson(result, RefundTimeCardResultBean.class);
                    if (bean.code == 200) {
                        // A code of 200 alone is not enough. The reload runs only when resultCode
                        // also equals "success", ignoring case.
                        if(StringUtils.equalsIgnoreCase(bean.data.resultCode, "success")){
                            getTimeCardOrdersByEmployee();
                        }
                    } else {
                        toastAndSpeak("撤销失败" + UserUtil.getErrorString(bean.code));
                    }
                } else {
                    toastAndSpeak("撤销失败");
                }
            }

            @Override
            public void onError(final Exception error) {
                GlobalDialogManager.getInstance().dismiss2();
                toastAndSpeak("撤销失败");
            }
        });
    }
}
