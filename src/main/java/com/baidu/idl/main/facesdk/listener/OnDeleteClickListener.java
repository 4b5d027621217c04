package com.baidu.idl.main.facesdk.listener;

/**
 * 删除点击监听
 */

public interface OnDeleteClickListener {

    /**
     * 删除按钮的点击回调
     *
     * @param position 条目位置
     */
    void onDeleteClick(int position);

}
