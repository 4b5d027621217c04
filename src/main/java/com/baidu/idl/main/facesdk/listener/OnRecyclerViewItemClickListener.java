package com.baidu.idl.main.facesdk.listener;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * @Description: recyclerView的点击监听事件
 */

public interface OnRecyclerViewItemClickListener {
    /**
     * recyclerView的点击回调
     *
     * @param parent 所在的 recyclerView
     * @param view   被点击的视图
     * @param pos    条目位置
     */
    void OnRecyclerViewItemClick(RecyclerView parent, View view, int pos);
}
