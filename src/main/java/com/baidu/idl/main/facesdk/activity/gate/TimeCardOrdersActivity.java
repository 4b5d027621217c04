/*
 * Shows the logged-in employee's time-card sale orders one at a time, lets the operator page
 * through them and cancel the order on screen. On create it asks the server for the list using the
 * user's appid, token and employee id, stores the reply in list, resets mPostion to 0 and calls
 * processData to show that entry or the no-data panel. The previous and next buttons move mPostion
 * within the list bounds and show the order again. The cancel button sends the shown order's
 * number for refund, and a successful refund reloads the whole list, which returns the view to the
 * first order. A loading dialog covers each request and is dismissed in both the result and error
 * callbacks.
 */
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
     * Stays null until the first successful query, so every reader checks for null; each
     * successful query replaces it as a whole rather than merging.
     */
    private List<TimeCardResultBean.DataBean.ListBean> list;
    /**
     * Zero-based index of the order on screen; the paging handlers keep it between 0 and size - 1,
     * and every successful load resets it to 0.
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
     * Callers pass an index that is valid for the current list; a null or empty list instead shows
     * the no-data layout and hides the scroll content.
     */
    private void processData(int postion){
        if(list != null && list.size() > 0){
            TimeCardResultBean.DataBean.ListBean listBean = list.get(postion);
            llNoData.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            // The counter is one-based: with 5 orders and postion 2 it reads as order 3 of 5.
            tvTotalOrder.setText("第 " + (postion + 1) + " 笔/共 " + list.size() + " 笔");
            tvOrderTime.setText(listBean.createDate);
            tvOrderNo.setText(listBean.orderNo);
            // These two texts are fixed and are not read from listBean.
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
            // The back arrow only closes this screen, while the text back button below goes to the
            // home screen.
            finish();
        } else if (v.getId() == R.id.tv_back) {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and clears the
            // activities above it; check_consume is passed as false, and this screen then
            // finishes.
            Intent intent = new Intent(mActivity, MainActivity.class);
            intent.putExtra("check_consume", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }else if(v.getId() == R.id.tv_previous){
            // At index 0 the position stays put and a spoken prompt plays instead of going
            // negative.
            if(mPostion > 0){
                mPostion -= 1;
                processData(mPostion);
            }else {
                toastAndSpeak("已经是第一页了");
            }
        }else if(v.getId() == R.id.tv_next){
            // With 3 orders the index can go 0, 1, 2; at 2 the test 2 < 2 fails and the last-page
            // prompt plays. A null list also gives the prompt.
            if(list != null && mPostion < (list.size() - 1)){
                mPostion += 1;
                processData(mPostion);
            }else {
                toastAndSpeak("已经是最后一页了");
            }
        }else if(v.getId() == R.id.tv_quash){
            // nothing to refund until orders are loaded
            if (list != null && mPostion < list.size()) {
                // Always refunds the order on screen, chosen by the current index.
                TimeCardResultBean.DataBean.ListBean listBean = list.get(mPostion);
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
        // The dialog opened by show2 is closed by dismiss2 in both onResult and onError.
        GlobalDialogManager.getInstance().show2(mActivity, "正在查询，请稍后...");
        // init is called before each request here and in refundTimeCardOrder.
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
                    // The reply is parsed with the Gson instance HttpUtil builds for the DataBean
                    // class.
                    TimeCardResultBean bean = HttpUtil.getInstance().initGosn(TimeCardResultBean.DataBean.class).fromJson(result, TimeCardResultBean.class);
                    // Only code 200 replaces the list; any other code speaks a failure message
                    // with the text UserUtil.getErrorString gives for that code.
                    if (bean.code == 200) {
                        // The index is reset before rendering because the new list may be shorter,
                        // for example after a refund removes an order.
                        mPostion = 0;
                        list = bean.data.list;
                        processData(mPostion);
                    } else {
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
                        // The list is reloaded only when the code is 200 and resultCode equals
                        // "success", ignoring case; a reload also resets the view to the first
                        // order.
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
