package com.baidu.idl.main.facesdk.view;

import android.content.Context;
import android.view.View;

import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.lxj.xpopup.impl.FullScreenPopupView;

/**
 * Full-screen notice shown while the network is lost. The main screens close it when the network
 * comes back; 返回 closes it at once.
 */
public class CustomFullScreenPopup extends FullScreenPopupView {

    public CustomFullScreenPopup(Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.custom_full_screen_popup;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
