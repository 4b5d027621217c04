/*
 * Shows an employee's orders one at a time and lets the user refund part or all of the shown
 * order. onCreate starts two independent requests: one loads the order list, which filterList
 * narrows and processData renders at the index mPostion, and one loads the refund setting that
 * decides whether a password is asked. The previous and next buttons move mPostion and redraw
 * through processData. The refund button opens CustomRefundPopup, which checks the typed amount,
 * optionally verifies the password with the server, then posts the refund and reloads the list on
 * success. The activity and popup share list, mPostion and the two EditText fields.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.net.OnTXResultListener;
import com.baidu.idl.main.facesdk.net.manager.APIService;
import com.baidu.idl.main.facesdk.net.model.BaseResultBean;
import com.baidu.idl.main.facesdk.net.model.OrderListResultBean;
import com.baidu.idl.main.facesdk.net.model.RefundSaleOrderResultBean;
import com.baidu.idl.main.facesdk.net.model.RefundSettingResultBean;
import com.baidu.idl.main.facesdk.net.utils.HttpUtil;
import com.baidu.idl.main.facesdk.net.utils.MoneyUtils;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.example.datalibrary.GlobalDialogManager;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.CenterPopupView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

public class OrderListActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "OrderListActivity";
    private ImageView ivBack;
    private TextView tvBack;
    private TextView tvTitle;
    private LinearLayout llNoData;
    private ScrollView scrollView;
    private TextView tvCustomerName;
    private TextView tvOrderTime;
    private TextView tvOrderNo;
    private TextView tvOrderMoney;
    private TextView tvRefundMoney;
    private TextView tvPayType;
    private TextView tvCardNo;
    private TextView tvTotalOrder;
    private TextView tvQuash;
    private TextView tvPrevious;
    private TextView tvNext;
    /**
     * Index into the filtered list of the order on screen; reset to 0 each time the list is
     * reloaded.
     */
    private int mPostion;
    /**
     * Holds the server's list only briefly; after a successful load it is replaced by the filtered
     * copy, so all indexing uses filtered entries.
     */
    private List<OrderListResultBean.DataBean.ListBean> list;
    /**
     * Stays 1 until getRefundSetting succeeds, so a refund popup opened before that reply asks for
     * the password. Only the server's value turns password checking off.
     */
    private int isVerifyPwd = 1;
    /**
     * Most that can still be refunded on the shown order, as text formatted by MoneyUtils.format2;
     * processData rewrites it and the refund popup takes a copy when opened.
     */
    private String mAmount = "0";
    /**
     * Both EditText fields live in the popup layout but are stored here; they stay null until the
     * popup's onCreate fills them.
     */
    private EditText etRefundMoney;
    private EditText etRefundPwd;
    /**
     * Read from SharedPreferences key "mode_num" with default 1; used only to size the refund
     * popup.
     */
    private int APP_NUM = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.yellow).init();
        // Set before any request starts, because the loading dialogs and the popup all take
        // mActivity as their context.
        mActivity = this;
        APP_NUM = SPUtils.getInstance().getInt("mode_num", 1);
        initView();
        // The two requests run at once and their replies can arrive in either order; the popup
        // reads isVerifyPwd only when it is opened.
        getOrderListByEmployee();
        getRefundSetting();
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
        tvOrderMoney = findViewById(R.id.tv_order_money);
        tvRefundMoney = findViewById(R.id.tv_refund_money);
        tvPayType = findViewById(R.id.tv_pay_type);
        tvCardNo = findViewById(R.id.tv_card_no);
        tvTotalOrder = findViewById(R.id.tv_total_order);
        tvQuash = findViewById(R.id.tv_quash);
        tvPrevious = findViewById(R.id.tv_previous);
        tvNext = findViewById(R.id.tv_next);

        ivBack.setOnClickListener(this::onClick);
        tvBack.setOnClickListener(this::onClick);
        tvPrevious.setOnClickListener(this::onClick);
        tvNext.setOnClickListener(this::onClick);
        tvQuash.setOnClickListener(this::onClick);
    }

    /**
     * Returns a new list holding, in the same order, only entries with tradeStatus 1 and
     * saleOrderType 0; a null or empty list gives an empty list, never null.
     */
    private List<OrderListResultBean.DataBean.ListBean> filterList() {
        List<OrderListResultBean.DataBean.ListBean> newList = new ArrayList<>();
        if (this.list != null && this.list.size() > 0) {
            for (int i = 0; i < this.list.size(); i++) {
                if (this.list.get(i).tradeStatus == 1 && this.list.get(i).saleOrderType == 0) {
                    newList.add(this.list.get(i));
                }
            }
        }
        return newList;
    }

    /**
     * pos must be a valid index when the list is non-empty; callers keep it within 0 to size - 1.
     * An empty or null list shows the no-data view instead.
     */
    private void processData(int pos) {
        if (this.list != null && this.list.size() > 0) {
            llNoData.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            // Counter is one-based: pos 2 in a list of 5 reads "第 3 笔/共 5 笔".
            tvTotalOrder.setText("第 " + (pos + 1) + " 笔/共 " + this.list.size() + " 笔");
            tvOrderTime.setText(this.list.get(pos).createDate);
            tvOrderNo.setText(this.list.get(pos).saleOrderNo);
            // With an earlier refund, the refundable amount is total minus refunded, e.g. total
            // 10.00 and refunded 3.50 gives mAmount "6.50", while the label still shows the full
            // 10.00 and the refunded part is shown apart.
            if (this.list.get(pos).refundAmount > 0) {
                mAmount = MoneyUtils.format2(this.list.get(pos).totalAmount - this.list.get(pos).refundAmount);
                tvOrderMoney.setText(MoneyUtils.format2(this.list.get(pos).totalAmount) + " 元");
                tvRefundMoney.setText("(已退款 " + MoneyUtils.format2(this.list.get(pos).refundAmount) + " 元)");
            } else {
                // No earlier refund: the whole total is refundable and the refund label is
                // cleared, so a value left from the previous order does not linger.
                mAmount = MoneyUtils.format2(this.list.get(pos).totalAmount);
                tvOrderMoney.setText(mAmount + " 元");
                tvRefundMoney.setText("");
            }
            tvPayType.setText(UserUtil.getPaymentTypeStr(this.list.get(pos).payment));
            // Empty name or card fields fall back to fixed placeholder texts rather than leaving
            // the view blank.
            tvCustomerName.setText(!this.list.get(pos).customerName.isEmpty() ? this.list.get(pos).customerName : "临时用户");
            tvCardNo.setText(!this.list.get(pos).customerSn.isEmpty() ? this.list.get(pos).customerSn : "无");
        } else {
            llNoData.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.tv_previous) {
            // Paging clamps at both ends and speaks a notice instead of moving; the next check
            // also guards a list that has not loaded yet.
            if (mPostion > 0) {
                mPostion = mPostion - 1;
                processData(mPostion);
            } else {
                toastAndSpeak("已经是第一页了");
            }
        } else if (v.getId() == R.id.tv_next) {
            if (list != null && mPostion < list.size() - 1) {
                mPostion = mPostion + 1;
                processData(mPostion);
            } else {
                toastAndSpeak("已经是最后一页了");
            }
        } else if (v.getId() == R.id.tv_quash) {
            // Popup width shrinks by 50 per mode step: mode 1 gives 450, mode 2 gives 400.
            int width = 500 - APP_NUM * 50;
            // The popup gets the current mAmount and isVerifyPwd by value, so later changes to
            // either do not affect a popup already open.
            CustomRefundPopup customPopup = new CustomRefundPopup(mActivity, mAmount, isVerifyPwd);
            new XPopup.Builder(mActivity)
                    .popupWidth(width)
                    .dismissOnTouchOutside(false)
                    .asCustom(customPopup)
                    .show();
        } else if (v.getId() == R.id.tv_back) {
            // Returns to MainActivity with check_consume false; FLAG_ACTIVITY_CLEAR_TOP removes
            // activities stacked above an existing MainActivity instead of adding a new one on
            // top.
            Intent intent = new Intent(mActivity, MainActivity.class);
            intent.putExtra("check_consume", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish(); // 关闭当前 Activity
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Also called after each successful refund, so the refunded amounts shown are the server's and
     * the view jumps back to the first order.
     */
    private void getOrderListByEmployee() {
        // The loading dialog is dismissed in both callbacks, so it never stays up after a reply or
        // an error.
        GlobalDialogManager.getInstance().show2(mActivity, "正在查询，请稍后...");

        //初始化工具类
        APIService.getInstance().init();
        //请求参数
        FormBody.Builder requestBodyBuilder = new FormBody.Builder();
        requestBodyBuilder.add("appid", UserUtil.getUser().data.outlet.appid);
        requestBodyBuilder.add("token", UserUtil.getUser().data.token);
        // Requests a single page of up to 1000 orders; nothing pages further, so only that page
        // can be browsed.
        requestBodyBuilder.add("current_page", "1");
        requestBodyBuilder.add("page_size", "1000");
        APIService.getInstance().getOrderListByEmployee(requestBodyBuilder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                GlobalDialogManager.getInstance().dismiss2();
                if (result != null) {
                    OrderListResultBean resultBean = HttpUtil.getInstance().initGosn(OrderListResultBean.DataBean.class).fromJson(result, OrderListResultBean.class);
                    if (resultBean.code == 200) {
                        // Position is reset before the list is swapped, so processData never reads
                        // an index from the older, possibly longer list.
                        mPostion = 0;
                        list = resultBean.data.list;
                        // Filtering reads the list field itself, which is why the raw list is
                        // stored first and then overwritten.
                        list = filterList();
                        processData(mPostion);
                    } else {
                        toastAndSpeak("获取订单失败" + UserUtil.getErrorString(resultBean.code));
                    }
                } else {
                    toastAndSpeak("获取订单失败");
                }
            }

            @Override
            public void onError(final Exception error) {
                GlobalDialogManager.getInstance().dismiss2();
                toastAndSpeak("获取订单失败");
            }
        });
    }

    /**
     * Runs without a loading dialog; until its reply, the field default keeps the password prompt
     * on.
     */
    private void getRefundSetting() {
        //初始化工具类
        APIService.getInstance().init();
        //请求参数
        FormBody.Builder requestBodyBuilder = new FormBody.Builder();
        requestBodyBuilder.add("appid", UserUtil.getUser().data.outlet.appid);
        requestBodyBuilder.add("token", UserUtil.getUser().data.token);
        APIService.getInstance().getRefundSetting(requestBodyBuilder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    RefundSettingResultBean resultBean = HttpUtil.getInstance().initGosn(RefundSettingResultBean.DataBean.class).fromJson(result, RefundSettingResultBean.class);
                    if (resultBean.code == 200) {
                        // The server's password flag is copied as is; only a value of exactly 1
                        // makes the popup ask for and check a password.
                        isVerifyPwd = resultBean.data.password;
                    }
                }
            }

            @Override
            public void onError(final Exception error) {
                // A failed request keeps password checking on.
                isVerifyPwd = 1;
            }
        });
    }

    /**
     * Inner class so it can read and write the activity's list, mPostion, EditText fields and
     * speak through toastAndSpeak.
     */
    class CustomRefundPopup extends CenterPopupView {
        private String mRefundAmount = "0";
        /**
         * Shadows the activity's mAmount: this is the snapshot taken at open time and is the
         * ceiling the typed refund is checked against.
         */
        private String mAmount = "0";
        /**
         * Copy of the password flag at open time; it decides both whether the password views show
         * and whether confirm checks the password.
         */
        private int misVerifyPwd;

        public CustomRefundPopup(Context context, String amount, int isVerifyPwd) {
            super(context);
            this.mAmount = amount;
            this.misVerifyPwd = isVerifyPwd;
        }

        @Override
        protected int getImplLayoutId() {
            return R.layout.dialog_refund;
        }

        @Override
        protected void onCreate() {
            super.onCreate();
            etRefundMoney = findViewById(R.id.et_refund_money);
            etRefundPwd = findViewById(R.id.et_refund_pwd);
            TextView tvCancel = findViewById(R.id.tv_cancel);
            TextView tvConfirm = findViewById(R.id.tv_confirm);
            TextView tvRefundPwd = findViewById(R.id.tv_refund_pwd);

            etRefundMoney.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            // Prefills the full refundable amount and puts the cursor after it, so a full refund
            // needs no typing.
            etRefundMoney.setText(mAmount);
            etRefundMoney.setSelection(etRefundMoney.getText().length());
            etRefundPwd.setInputType(InputType.TYPE_CLASS_NUMBER);

            if (misVerifyPwd == 1) {
                tvRefundPwd.setVisibility(View.VISIBLE);
                etRefundPwd.setVisibility(View.VISIBLE);
            } else {
                tvRefundPwd.setVisibility(View.GONE);
                etRefundPwd.setVisibility(View.GONE);
            }

            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Consumes only the Enter key-down in the password field, so pressing Enter there does
            // nothing; all other keys pass through.
            etRefundPwd.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        return true;
                    }
                    return false;
                }
            });

            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadOrder();
                }
            });
        }

        /**
         * Checks run in order and stop at the first failure: empty text, then the format test in
         * MoneyUtils.validateAmount2, then the ceiling. Parsing to double happens only after the
         * format test, e.g. "7.00" against a ceiling of "6.50" fails with the over-limit notice.
         */
        private void reloadOrder() {
            String refundAmount = etRefundMoney.getText().toString();
            String pwd = etRefundPwd.getText().toString();

            if (StringUtils.isEmpty(refundAmount)) {
                toastAndSpeak("请输入退款金额");
                return;
            } else if (!MoneyUtils.validateAmount2(refundAmount)) {
                toastAndSpeak("请输入正确的退款金额");
                return;
            } else if (Double.parseDouble(refundAmount) > Double.parseDouble(mAmount)) {
                toastAndSpeak("已超出最大退款金额");
                return;
            }
            // Stored so the password callback, which runs later, can send the same amount that
            // passed the checks.
            mRefundAmount = refundAmount;
            if (misVerifyPwd == 1) {
                checkRefundPassword(pwd);
            } else {
                // The order number is read from list at mPostion when confirm is pressed, so it is
                // the order shown then.
                refundPartSaleOrder(list.get(mPostion).saleOrderNo, mRefundAmount);
            }
        }

        /**
         * The refund is sent only when the reply has code 200 and resultCode equal to "success"
         * ignoring case; every other outcome speaks a failure and leaves the popup open for
         * another try.
         */
        private void checkRefundPassword(String pwd) {
            //初始化工具类
            APIService.getInstance().init();
            //请求参数
            FormBody.Builder requestBodyBuilder = new FormBody.Builder();
            requestBodyBuilder.add("appid", UserUtil.getUser().data.outlet.appid);
            requestBodyBuilder.add("token", UserUtil.getUser().data.token);
            requestBodyBuilder.add("password", pwd);
            APIService.getInstance().checkRefundPassword(requestBodyBuilder, new OnTXResultListener<String>() {
                @Override
                public void onResult(String result) {
                    if (result != null) {
                        BaseResultBean resultBean = HttpUtil.getInstance().initGosn(BaseResultBean.DataBean.class).fromJson(result, BaseResultBean.class);
                        if (resultBean.code == 200) {
                            if (StringUtils.equalsIgnoreCase(resultBean.data.resultCode, "success")) {
                                refundPartSaleOrder(list.get(mPostion).saleOrderNo, mRefundAmount);
                            } else {
                                toastAndSpeak("密码校验失败，" + resultBean.data.resultMsg);
                            }
                        } else {
                            toastAndSpeak("密码校验失败，" + UserUtil.getErrorString(resultBean.code));
                        }
                    } else {
                        toastAndSpeak("密码校验失败");
                    }
                }

                @Override
                public void onError(final Exception error) {
                    toastAndSpeak("密码校验失败");
                }
            });
        }

        /**
         * Shows its own loading dialog; both callbacks dismiss it and close the popup, so a failed
         * refund must be started again from the refund button.
         */
        private void refundPartSaleOrder(String orderNo, String amount) {
            GlobalDialogManager.getInstance().show2(mActivity, "正在退款，请稍后...");
            //初始化工具类
            APIService.getInstance().init();
            //请求参数
            FormBody.Builder requestBodyBuilder = new FormBody.Builder();
            requestBodyBuilder.add("appid", UserUtil.getUser().data.outlet.appid);
            requestBodyBuilder.add("token", UserUtil.getUser().data.token);
            requestBodyBuilder.add("order_no", orderNo);
            requestBodyBuilder.add("refund_amount", amount);
            APIService.getInstance().refundPartSaleOrder(requestBodyBuilder, new OnTXResultListener<String>() {
                @Override
                public void onResult(String result) {
                    GlobalDialogManager.getInstance().dismiss2();
                    dismiss();
                    if (result != null) {
                        RefundSaleOrderResultBean resultBean = HttpUtil.getInstance().initGosn(RefundSaleOrderResultBean.DataBean.class).fromJson(result, RefundSaleOrderResultBean.class);
                        if (resultBean.code == 200) {
                            // On success the list is reloaded before the notice is spoken; the
                            // reload runs asynchronously and draws the first order once its reply
                            // comes.
                            if (StringUtils.equalsIgnoreCase(resultBean.data.resultCode, "success")) {
                                getOrderListByEmployee();
                                toastAndSpeak("退款成功");
                            } else {
                                toastAndSpeak(resultBean.data.resultMsg + "退款失败");
                            }
                        } else {
                            // A non-200 code is turned into text by UserUtil.getErrorString and
                            // spoken with the failure notice.
                            toastAndSpeak(UserUtil.getErrorString(resultBean.code) + "退款失败");
                        }
                    } else {
                        toastAndSpeak("退款失败");
                    }
                }

                @Override
                public void onError(final Exception error) {
                    GlobalDialogManager.getInstance().dismiss2();
                    dismiss();
                    toastAndSpeak("退款失败");
                }
            });
        }
    }
}
