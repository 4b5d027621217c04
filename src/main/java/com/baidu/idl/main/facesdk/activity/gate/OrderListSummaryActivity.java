/*
 * Shows sales and refund totals for a time window. initData picks the window: the stored login
 * time for the shift title, or local midnight otherwise, up to now. getOrderListByEmployee posts
 * that window with the logged-in outlet's appid and token to the day-report endpoint. On a 200
 * response, processData sums each payment code into the m* fields and writes them to the views.
 * The title extra decides both the start time and whether employee_id is sent, so initData and
 * getOrderListByEmployee must compare against the same string.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.net.OnTXResultListener;
import com.baidu.idl.main.facesdk.net.manager.APIService;
import com.baidu.idl.main.facesdk.net.model.DayReportBean;
import com.baidu.idl.main.facesdk.net.utils.HttpUtil;
import com.baidu.idl.main.facesdk.net.utils.MoneyUtils;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.example.datalibrary.GlobalDialogManager;
import com.gyf.immersionbar.ImmersionBar;

import java.util.Calendar;
import java.util.Objects;

import okhttp3.FormBody;

/**
 * Acts as its own click listener; onClick tells the two back controls apart by view id.
 */
public class OrderListSummaryActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = OrderListSummaryActivity.class.getSimpleName();

    private TextView tvTitle;
    private ImageView ivBack;
    private TextView tvBack;
    private LinearLayout llNoData;
    private ScrollView scContent;
    private RelativeLayout rlConsumption;
    private RelativeLayout rlRefund;
    private TextView tvNetIncome;
    private TextView tvConsumptionAliPay;
    private TextView tvConsumptionVip;
    private TextView tvConsumptionWechat;
    private TextView tvConsumptionBestPay;
    private TextView tvConsumptionCash;
    private TextView tvRefundWechat;
    private TextView tvRefundCash;
    private TextView tvConsumptionSummary;
    private TextView tvRefundAliPay;
    private TextView tvRefundVip;
    private TextView tvRefundBestPay;
    private TextView tvRefundSummary;
    private TextView tvCashierName;
    private TextView tvTimeSlot;

    /**
     * Totals start at the field default 0.0 and processData only adds into them; onCreate triggers
     * one fetch per activity instance.
     */
    private double mConsumptionShopSummary;//销售额汇总
    private double mConsumptionSummary;//净收入
    private double mRefundSummary;//退款额汇总
    private double mConsumptionAlipay;//支付宝消费总额
    private double mRefundAlipay;//支付宝退款总额
    private double mConsumptionWechat;//微信消费总额
    private double mRefundWechat;//微信退款总额
    private double mConsumptionVip;//会员消费总额
    private double mRefundVip;//会员退款总额
    private double mConsumptionBestpay;//翼支付消费总额
    private double mRefundBestpay;//翼支付退款总额
    private double mConsumptionCash;//现金消费总额
    private double mRefundCash;//现金退款总额
    /**
     * Both use the yyyy-MM-dd HH:mm:ss pattern and serve twice: as start_date and end_date in the
     * request, and as the text of the time-slot label.
     */
    private String startTime;
    private String endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list_summary);
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.yellow)
                .init();
        // Must be set before initData, because getOrderListByEmployee passes mActivity to the
        // loading dialog and the back intent uses it as the context.
        mActivity = this;
        // initView has to run first: initData writes tvTitle, and the response handler writes
        // every other view found here.
        initView();
        initData();
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);
        llNoData = findViewById(R.id.ll_nodata);
        scContent = findViewById(R.id.sc_content);
        rlConsumption = findViewById(R.id.rl_consumption);
        rlRefund = findViewById(R.id.rl_refund);
        tvCashierName = findViewById(R.id.tv_cashier_name);
        tvTimeSlot = findViewById(R.id.tv_time_slot);
        tvNetIncome = findViewById(R.id.tv_net_income);
        tvConsumptionSummary = findViewById(R.id.tv_consumption_summary);
        tvConsumptionVip = findViewById(R.id.tv_consumption_vip);
        tvConsumptionWechat = findViewById(R.id.tv_consumption_wechat);
        tvConsumptionAliPay = findViewById(R.id.tv_consumption_alipay);
        tvConsumptionBestPay = findViewById(R.id.tv_consumption_bestpay);
        tvConsumptionCash = findViewById(R.id.tv_consumption_cash);
        tvRefundSummary = findViewById(R.id.tv_refund_summary);
        tvRefundVip = findViewById(R.id.tv_refund_vip);
        tvRefundWechat = findViewById(R.id.tv_refund_wechat);
        tvRefundAliPay = findViewById(R.id.tv_refund_alipay);
        tvRefundBestPay = findViewById(R.id.tv_refund_bestpay);
        tvRefundCash = findViewById(R.id.tv_refund_cash);
        ivBack.setOnClickListener(this);
        tvBack.setOnClickListener(this);
    }

    private void initData() {
        String title = getIntent().getStringExtra("title");
        tvTitle.setText(title);
        // The shift summary starts at the login time and covers only this employee.
        if (StringUtils.equals(title, "当班数据汇总")) {
            // The saved string is used verbatim; if nothing was saved, the start is "" and is sent
            // that way.
            startTime = SPUtils.getInstance().getString("login_time", "");
        } else {
            // Clears hour, minute, second and millisecond in the default time zone, so a call at
            // 14:35:12.500 gives 00:00:00 of the same day.
            Calendar todayStart = Calendar.getInstance();
            todayStart.set(Calendar.HOUR_OF_DAY, 0);
            todayStart.set(Calendar.MINUTE, 0);
            todayStart.set(Calendar.SECOND, 0);
            todayStart.set(Calendar.MILLISECOND, 0);
            startTime = TimeUtils.millis2String(todayStart.getTime().getTime(), "yyyy-MM-dd HH:mm:ss");
        }
        // Second precision, so orders placed within the current second may fall on either side of
        // the end bound.
        endTime = TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");


        getOrderListByEmployee(startTime, endTime);
    }

    /**
     * 处理数据
     */
    private void processData(DayReportBean dayReportBean) {
        // The content view is made visible before any totals are filled in; llNoData is never
        // toggled here.
        scContent.setVisibility(View.VISIBLE);

        // Each entry carries one payment code and its total. WEIXIN/WXZF and ALIPAY/ZFBZF each
        // feed one bucket, and names that match none are dropped from every total. Repeated codes
        // add up, e.g. two CASH rows of 10.5 and 4.5 give 15.0.
        for (DayReportBean.DataBean.ListBean listBean : dayReportBean.data.sale_list) {
            if (Objects.equals(listBean.name, "BALANCE")) {
                mConsumptionVip = mConsumptionVip + listBean.total_amount;
            } else if (Objects.equals(listBean.name, "WEIXIN") || Objects.equals(listBean.name, "WXZF")) {
                mConsumptionWechat = mConsumptionWechat + listBean.total_amount;
            } else if (Objects.equals(listBean.name, "ALIPAY") || Objects.equals(listBean.name, "ZFBZF")) {
                mConsumptionAlipay = mConsumptionAlipay + listBean.total_amount;
            } else if (Objects.equals(listBean.name, "BESTPAY")) {
                mConsumptionBestpay = mConsumptionBestpay + listBean.total_amount;
            } else if (Objects.equals(listBean.name, "CASH")) {
                mConsumptionCash = mConsumptionCash + listBean.total_amount;
            }
        }

        // Uses the same code-to-bucket mapping as the sales loop, so each refund line lines up
        // with its matching sales line.
        for (DayReportBean.DataBean.ListBean listBean : dayReportBean.data.refund_list) {
            if (Objects.equals(listBean.name, "BALANCE")) {
                mRefundVip = mRefundVip + listBean.total_amount;
            } else if (Objects.equals(listBean.name, "WEIXIN") || Objects.equals(listBean.name, "WXZF")) {
                mRefundWechat = mRefundWechat + listBean.total_amount;
            } else if (Objects.equals(listBean.name, "ALIPAY") || Objects.equals(listBean.name, "ZFBZF")) {
                mRefundAlipay = mRefundAlipay + listBean.total_amount;
            } else if (Objects.equals(listBean.name, "BESTPAY")) {
                mRefundBestpay = mRefundBestpay + listBean.total_amount;
            } else if (Objects.equals(listBean.name, "CASH")) {
                mRefundCash = mRefundCash + listBean.total_amount;
            }
        }

        //销售额汇总
        mConsumptionShopSummary = mConsumptionVip + mConsumptionWechat + mConsumptionAlipay + mConsumptionBestpay + mConsumptionCash;

        //退款额汇总
        mRefundSummary = mRefundVip + mRefundWechat + mRefundAlipay + mRefundBestpay + mRefundCash;
        //净收入
        mConsumptionSummary = mConsumptionShopSummary - mRefundSummary;

        // The sums stay unrounded doubles and go through MoneyUtils.format2 only for display. For
        // example, sales of 120.00 and refunds of 20.00 show a net of 100.00 in tvNetIncome, and
        // the net turns negative when refunds exceed sales.
        tvConsumptionSummary.setText(MoneyUtils.format2(mConsumptionShopSummary));
        tvConsumptionVip.setText("会员消费： " + MoneyUtils.format2(mConsumptionVip));
        tvConsumptionWechat.setText("微信消费： " + MoneyUtils.format2(mConsumptionWechat));
        tvConsumptionAliPay.setText("支付宝消费： " + MoneyUtils.format2(mConsumptionAlipay));
        tvConsumptionBestPay.setText("翼支付消费： " + MoneyUtils.format2(mConsumptionBestpay));
        tvConsumptionCash.setText("现金消费： " + MoneyUtils.format2(mConsumptionCash));
        tvRefundSummary.setText(MoneyUtils.format2(mRefundSummary));
        tvRefundVip.setText("会员退款： " + MoneyUtils.format2(mRefundVip));
        tvRefundWechat.setText("微信退款： " + MoneyUtils.format2(mRefundWechat));
        tvRefundAliPay.setText("支付宝退款： " + MoneyUtils.format2(mRefundAlipay));
        tvRefundBestPay.setText("翼支付退款： " + MoneyUtils.format2(mRefundBestpay));
        tvRefundCash.setText("现金退款： " + MoneyUtils.format2(mRefundCash));
        tvNetIncome.setText(MoneyUtils.format2(mConsumptionSummary));
        // Shows the logged-in employee even for the whole-day view, where the request was not
        // filtered by employee.
        tvCashierName.setText(UserUtil.getUser().data.employee.employeeName);

        // Reuses the exact strings sent as start_date and end_date, so the label matches the
        // queried range.
        tvTimeSlot.setText(startTime + " 至 " + endTime);

        tvConsumptionVip.setVisibility(View.VISIBLE);//会员消费
        tvConsumptionWechat.setVisibility(View.VISIBLE);//微信消费
        tvConsumptionAliPay.setVisibility(View.VISIBLE);//支付宝消费
        // BESTPAY and CASH lines are hidden, yet their amounts are still part of the sales, refund
        // and net totals shown above.
        tvConsumptionBestPay.setVisibility(View.GONE);//翼支付消费
        tvConsumptionCash.setVisibility(View.GONE);//现金消费
        tvRefundVip.setVisibility(View.VISIBLE);//会员退款
        tvRefundWechat.setVisibility(View.VISIBLE);//微信退款
        tvRefundAliPay.setVisibility(View.VISIBLE);//支付宝退款
        tvRefundBestPay.setVisibility(View.GONE);//翼支付退款
        tvRefundCash.setVisibility(View.GONE);//现金退款

        rlConsumption.setVisibility(View.VISIBLE);//销售额汇总
        rlRefund.setVisibility(View.VISIBLE);//退款额汇总
    }


    @Override
    public void onClick(View v) {
        // iv_back only closes this screen and returns to whatever lies beneath it.
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.tv_back) {
            // CLEAR_TOP removes any activities stacked above an existing MainActivity, so the user
            // lands there rather than on a new copy pushed on top.
            Intent intent = new Intent(mActivity, MainActivity.class);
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

    /**
     * 获取订单数据
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    private void getOrderListByEmployee(String startTime, String endTime) {
        // Shown before the request. Each branch of onResult and onError calls dismiss2, so every
        // outcome closes it.
        GlobalDialogManager.getInstance().show2(mActivity, "正在查询，请稍后...");
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        // appid and token come from the stored user for every request; employee_id is added below
        // only for the shift title.
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("start_date", startTime);
        builder.add("end_date", endTime);
        // Reads the title extra again instead of using the one from initData; both must stay equal
        // for the time window and the employee filter to agree.
        String title = getIntent().getStringExtra("title");
        if (StringUtils.equals(title, "当班数据汇总")) {
            builder.add("employee_id", String.valueOf(UserUtil.getUser().data.employee.employeeId));
        }
        APIService.getInstance().getDayReportByOutlet(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                GlobalDialogManager.getInstance().dismiss2();
                // A null body is reported as a failure without any parsing.
                if (result != null) {
                    // Only code 200 reaches processData. Any other code is turned into a message
                    // prefix through UserUtil.getErrorString.
                    DayReportBean response = HttpUtil.getInstance()
                            .initGosn(DayReportBean.DataBean.class)
                            .fromJson(result, DayReportBean.class);
                    if (response.code == 200) {
                        //处理数据
                        processData(response);
                    } else {
                        toastAndSpeak(UserUtil.getErrorString(response.code) + "获取订单数据失败");
                    }
                } else {
                    toastAndSpeak("获取订单数据失败");
                }
            }

            @Override
            public void onError(final Exception error) {
                // Request errors get their own message, separate from the non-200 and null-body
                // cases above.
                GlobalDialogManager.getInstance().dismiss2();
                toastAndSpeak("获取订单失败");
            }
        });
    }

}
