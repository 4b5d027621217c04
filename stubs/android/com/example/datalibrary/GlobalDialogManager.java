// Stand-in for the Baidu face demo module's (com.example.datalibrary) loading dialog manager: one
// non-cancellable progress dialog at a time.
package com.example.datalibrary;

import android.app.ProgressDialog;
import android.content.Context;

public class GlobalDialogManager {
    private static final GlobalDialogManager instance = new GlobalDialogManager();
    private ProgressDialog dialog;

    public static GlobalDialogManager getInstance() {
        return instance;
    }

    public void show2(Context context, String msg) {
        dismiss2();
        dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismiss2() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
