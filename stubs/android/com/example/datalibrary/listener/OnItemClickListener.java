// Stand-in for the Baidu face demo module's (com.example.datalibrary) list item click listener.
package com.example.datalibrary.listener;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
