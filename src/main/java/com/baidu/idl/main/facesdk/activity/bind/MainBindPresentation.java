/*
 * Drives the customer-facing second screen during tray binding. The host builds it on a Display
 * and shows it, then pushes the date, outlet/employee, bound name and phone, and a loading message
 * through its setters, and learns of taps on the face button through the listener. Each setter
 * writes to a view looked up in onCreate, which runs when the presentation is first shown. Calling
 * a setter before show() therefore hits a null field and throws.
 */
package com.baidu.idl.main.facesdk.activity.bind;

import android.app.Presentation;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.baidu.idl.main.facesdk.gatelibrary.R;

/**
 * Customer display of the tray-binding screen: date, outlet(employee), the tray's bound name and
 * phone, the loading state, and the face bind button.
 */
public class MainBindPresentation extends Presentation {
    private AppCompatTextView tvDate;
    private AppCompatTextView tvShopEmployee;
    private AppCompatTextView tvName;
    private AppCompatTextView tvPhone;
    private AppCompatTextView tvLoading;
    private ConstraintLayout clLoading;

    /**
     * Null until setOnButtonClickListener is called; the click handler checks it before each call.
     */
    private OnBindPermissinClickListener mlistener;

    public MainBindPresentation(Context outerContext, Display display) {
        super(outerContext, display);
        // From Android 11 (R) a presentation's window context fixes its window type, and another
        // type makes show() throw, so the overlay type is set only before R.
        if (getWindow() != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // From Oreo on, apps may not use TYPE_SYSTEM_ALERT and must use
            // TYPE_APPLICATION_OVERLAY; the older type is kept for earlier releases.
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
        setContentView(R.layout.bind_presentation);
        tvDate = findViewById(R.id.tv_date);
        tvShopEmployee = findViewById(R.id.tv_shop_employee);
        tvName = findViewById(R.id.tv_bind_name);
        tvPhone = findViewById(R.id.tv_bind_phone);
        tvLoading = findViewById(R.id.tv_loading);
        clLoading = findViewById(R.id.cl_pay_loading);
        // Only the face button is wired. The listener receives that view's id, so the host
        // compares it with R.id.cl_p_face_vip.
        findViewById(R.id.cl_p_face_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that come before a listener is set, or after it is set to null, are
                // dropped.
                if (mlistener != null) {
                    mlistener.onButtonClick(v.getId());
                }
            }
        });
    }

    public void setTimer(String time) {
        tvDate.setText(time);
    }

    public void setShopEmployee(String shopEmployee) {
        tvShopEmployee.setText(shopEmployee);
    }

    /**
     * An empty text hides the line, as the bind screen does.
     */
    public void setName(String name) {
        // name must not be null, since isEmpty is called on it; pass "" to hide the line.
        tvName.setVisibility(name.isEmpty() ? View.GONE : View.VISIBLE);
        tvName.setText(name);
    }

    public void setPhone(String phone) {
        // Same rule as setName: phone must not be null, and "" hides the line.
        tvPhone.setVisibility(phone.isEmpty() ? View.GONE : View.VISIBLE);
        tvPhone.setText(phone);
    }

    /**
     * The panel stays visible until hideDialog; calling this again only replaces the message.
     */
    public void showDialog(String msg) {
        tvLoading.setText(msg);
        clLoading.setVisibility(View.VISIBLE);
    }

    public void hideDialog() {
        clLoading.setVisibility(View.GONE);
    }

    public void setOnButtonClickListener(OnBindPermissinClickListener l) {
        this.mlistener = l;
    }

    /**
     * 点击事件回调接口
     */
    public interface OnBindPermissinClickListener {
        void onButtonClick(int viewId);
    }
}
