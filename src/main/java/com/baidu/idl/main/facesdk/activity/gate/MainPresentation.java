/*
 * Shows a second screen on another display as a Presentation, driven entirely by its owner through
 * setter methods. onCreate inflates permission_main and caches the views, so every setter may be
 * used only after the presentation has been created. setConsumeMode stores the mode and switches
 * between the time-limit panel and the dish panel (modes 3 and 7). setPayAmount uses the stored
 * mode to pick which amount text to update. Clicks on the face-pay and face-vip panels are
 * forwarded with the clicked view's id to the registered OnPermissinClickListener, and a
 * payment-success panel and loading overlay are toggled separately.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.adapter.DishAdapter;
import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.view.GridDividerItemDecoration;

import java.util.List;

public class MainPresentation extends Presentation {
    /**
     * The outer context is kept for the grid layout manager built in initView.
     */
    private Context context;

    private ConstraintLayout clTimeLimit;
    private ConstraintLayout clAi;
    private ConstraintLayout clLogo;
    private ConstraintLayout clLoading;

    private AppCompatTextView tvTimeLimitTitle;
    private AppCompatTextView tvTimeLimit;
    private AppCompatTextView tvTimeLimitAmount;

    private RecyclerView rvDish;
    private AppCompatTextView tvDishNum;
    private AppCompatTextView tvDishTip;
    private AppCompatTextView tvDishAmount;

    private AppCompatTextView tvDate;
    private AppCompatTextView tvShopEmployee;
    private AppCompatTextView tvNameConsumeMode;
    private DishAdapter dishAdapter;

    private ConstraintLayout clFacePay;
    private ConstraintLayout clFaceVip;

    /**
     * Stays null until setOnButtonClickListener is called; panel clicks before that are ignored.
     */
    private OnPermissinClickListener mlistener;

    private DialogInterface.OnClickListener clickListener;

    /**
     * Defaults to 0, so before setConsumeMode runs, setPayAmount writes to the time-limit amount.
     */
    public int mConsumeMode;

    // 支付成功
    private ConstraintLayout clPaySuccess;
    private AppCompatTextView tvpaySuccessTime;
    private AppCompatTextView tvpaySuccessAmount;
    private AppCompatTextView tvpaySuccessName;
    private AppCompatTextView tvpaySuccessCode;
    private AppCompatTextView tvpaySuccessBalance;
    private AppCompatTextView tvpaySuccessBalanceTip;
    private AppCompatTextView tvpaySuccessPayment;
    private AppCompatTextView tvpaySuccessType;

    public MainPresentation(Context outerContext, Display display) {
        super(outerContext, display);
        context = outerContext;
        // From Android 11 (R) a presentation's window context fixes its window type, and another
        // type makes show() throw, so the overlay type is set only before R.
        if (getWindow() != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // From Android O, apps place overlays with TYPE_APPLICATION_OVERLAY instead of
            // TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

            } else {
                getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_main);
        // Must follow setContentView, because initView looks up views in the inflated
        // permission_main layout.
        initView();
    }

    private void initView() {
        clTimeLimit = findViewById(R.id.cl_time_limit);
        tvTimeLimitTitle = findViewById(R.id.tv_time_limit_title);
        tvTimeLimit = findViewById(R.id.tv_time_limit_time);
        tvTimeLimitAmount = findViewById(R.id.tv_time_limit_amount);
        clAi = findViewById(R.id.cl_ai_identify);
        clLogo = findViewById(R.id.cl_ai);

        rvDish = findViewById(R.id.rv_dish_list);
        tvDishNum = findViewById(R.id.tv_dish_number);
        tvDishTip = findViewById(R.id.tv_dish_tip);
        tvDishAmount = findViewById(R.id.tv_dish_money);

        // A one-column grid gives a vertical dish list, with a divider of 5 from
        // GridDividerItemDecoration.
        GridLayoutManager manager = new GridLayoutManager(context, 1);
        GridDividerItemDecoration decoration = new GridDividerItemDecoration(5);
        rvDish.addItemDecoration(decoration);
        rvDish.setLayoutManager(manager);
        dishAdapter = new DishAdapter();
        dishAdapter.setPermisssion(true);
        rvDish.setAdapter(dishAdapter);

        tvDate = findViewById(R.id.tv_date);
        tvShopEmployee = findViewById(R.id.tv_shop_employee);
        tvNameConsumeMode = findViewById(R.id.tv_name_consume_mode);

        clFacePay = findViewById(R.id.cl_p_face_pay);
        clFaceVip = findViewById(R.id.cl_p_face_vip);
        clPaySuccess = findViewById(R.id.cl_pay_success);
        tvpaySuccessTime = findViewById(R.id.tv_pay_done_time);
        tvpaySuccessName = findViewById(R.id.tv_pay_done_name);
        tvpaySuccessCode = findViewById(R.id.tv_pay_done_code);
        tvpaySuccessType = findViewById(R.id.tv_pay_done_type);
        tvpaySuccessPayment = findViewById(R.id.tv_pay_done_payment);
        tvpaySuccessAmount = findViewById(R.id.tv_pay_done_amount_num);
        tvpaySuccessBalance = findViewById(R.id.tv_pay_done_balance);
        tvpaySuccessBalanceTip = findViewById(R.id.tv_pay_done_balance_tip);

        clLoading = findViewById(R.id.cl_pay_loading);

        // Both panel click handlers pass v.getId(), so a single listener tells cl_p_face_pay from
        // cl_p_face_vip by the id.
        findViewById(R.id.cl_p_face_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mlistener != null) {
                    mlistener.onButtonClick(v.getId());
                }
            }
        });

        findViewById(R.id.cl_p_face_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mlistener != null) {
                    mlistener.onButtonClick(v.getId());
                }
            }
        });
    }

    /**
     * 设置标题
     *
     * @param title：标题
     */
    public void setTitle(String title) {
        tvTimeLimitTitle.setText(title);
    }

    public void setLimit(String timeLimit) {
        tvTimeLimit.setText(timeLimit);
    }

    /**
     * Depends on the mode stored by setConsumeMode. Example: mode 3 or 7 puts the text in the dish
     * total; mode 0 puts it in the time-limit amount.
     */
    public void setPayAmount(String amount) {
        if (mConsumeMode == 3 || mConsumeMode == 7) {
            tvDishAmount.setText(amount);
        } else {
            tvTimeLimitAmount.setText(amount);
        }
    }

    public void setTimer(String time) {
        tvDate.setText(time);
    }

    public void setShopEmployee(String shopEmployee) {
        tvShopEmployee.setText(shopEmployee);
    }

    public void setConsumeModeName(String name) {
        tvNameConsumeMode.setText(name);
    }

    public void setConsumeMode(int consumeMode) {
        mConsumeMode = consumeMode;
        // Modes 3 and 7 show the dish panel (clAi) and hide the time-limit panel; every other mode
        // does the reverse.
        clTimeLimit.setVisibility(consumeMode == 3 || consumeMode == 7 ? View.GONE : View.VISIBLE);
        clAi.setVisibility(consumeMode == 3 || consumeMode == 7 ? View.VISIBLE : View.GONE);
        // Clears the time-limit text on each mode change, before the per-mode title and amount are
        // set.
        tvTimeLimit.setText("");
        // Modes outside 0 to 7 match no case, so the previous title and amount texts remain.
        switch (consumeMode) {
            case 0:
                tvTimeLimitTitle.setText("当前餐段消费金额");
                tvTimeLimitAmount.setText("￥0.00");
                break;
            case 1:
                tvTimeLimitTitle.setText("当前固定消费金额");
                tvTimeLimitAmount.setText("￥0.00");
                break;
            case 2:
                tvTimeLimitTitle.setText("当前消费金额");
                tvTimeLimitAmount.setText("￥0.00");
                break;
            // Modes 3 and 7 only reset the dish total, because their title and time-limit texts
            // are hidden.
            case 3:
                tvDishAmount.setText("￥0.00");
                break;
            case 4:
                tvTimeLimitTitle.setText("欢迎光临");
                tvTimeLimitAmount.setText("消费一次");
                break;
            case 5:
                tvTimeLimitTitle.setText("欢迎光临");
                tvTimeLimitAmount.setText("核次一次");
                break;
            case 6:
                tvTimeLimitTitle.setText("欢迎光临");
                tvTimeLimitAmount.setText("立即核销");
                break;
            case 7:
                tvDishAmount.setText("￥0.00");
                break;

        }
    }

    public void setNum(String num) {
        tvDishNum.setText(num);
    }

    public void setTip(String tip) {
        tvDishTip.setText(tip);
    }

    /**
     * dishList must not be null. An empty list hides the list and shows clLogo instead; a
     * non-empty one does the reverse before the adapter receives the data.
     */
    public void setDataList(List<Object> dishList) {

        rvDish.setVisibility(dishList.isEmpty() ? View.GONE : View.VISIBLE);
        clLogo.setVisibility(dishList.isEmpty() ? View.VISIBLE : View.GONE);
        dishAdapter.setDataList(dishList);
    }

    public void setDishAmount(String amount) {
        // Adds the ￥ prefix itself, e.g. "12.50" becomes "￥12.50", while setPayAmount shows its
        // argument as given.
        tvDishAmount.setText("￥" + amount);
    }


    public void setSuccessTime(String time) {
        tvpaySuccessTime.setText(time);
    }

    public void setPaySuccessVisibility(int visibility) {
        clPaySuccess.setVisibility(visibility);
    }

    public void setSuccessAmount(String amount) {
        tvpaySuccessAmount.setText(amount);
    }

    public void setSuccessName(String name) {
        tvpaySuccessName.setText(name);
    }

    public void setSuccessCode(String code) {
        tvpaySuccessCode.setText(code);
    }

    public void setSuccessBalance(String balance) {
        // An empty balance hides the balance caption, but the (empty) text is still set.
        tvpaySuccessBalanceTip.setVisibility(balance.isEmpty() ? View.GONE : View.VISIBLE);
        tvpaySuccessBalance.setText(balance);
    }

    public void setSuccessPayment(String payment) {
        tvpaySuccessPayment.setText(payment);
    }

    public void setSuccessType(String type) {
        tvpaySuccessType.setText(type);
    }

    public void setOnButtonClickListener(OnPermissinClickListener l) {
        this.mlistener = l;
    }

    public void showDialog(String msg) {
        // Visibility of the cl_pay_loading overlay alone marks the loading state, and hideDialog
        // reverses it.
        clLoading.setVisibility(View.VISIBLE);
    }

    public void hideDialog() {
        clLoading.setVisibility(View.GONE);
    }

    /**
     * 点击事件回调接口
     */
    public interface OnPermissinClickListener {
        /**
         * Receives the id of the clicked panel, either R.id.cl_p_face_pay or R.id.cl_p_face_vip.
         */
        void onButtonClick(int viewId);
    }
}
