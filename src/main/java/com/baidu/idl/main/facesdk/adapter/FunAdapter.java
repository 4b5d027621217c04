/*
 * Shows a menu of text labels, drawing two particular labels in orange and the rest in black. Taps
 * and long presses both use the adapter as their handler. The row's bound position, stored as its
 * tag, goes to the item-click listener on a tap and to the remove listener on a long press.
 */
package com.baidu.idl.main.facesdk.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.example.datalibrary.listener.OnItemClickListener;
import com.example.datalibrary.listener.OnRemoveListener;

import java.util.List;
import java.util.Objects;

public class FunAdapter extends RecyclerView.Adapter<FunAdapter.FunViewHolder> implements View.OnClickListener,
        View.OnLongClickListener {
    private List<String> mList;
    private OnItemClickListener mItemClickListener;
    private OnRemoveListener mOnRemoveListener;

    public void setDataList(List<String> list) {
        // Stores the reference only. The adapter is not notified, so the caller must trigger the
        // redraw.
        this.mList = list;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setOnRemoveListener(OnRemoveListener onRemoveListener) {
        mOnRemoveListener = onRemoveListener;
    }

    @Override
    public FunViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_fun, parent, false);
        FunViewHolder viewHolder = new FunViewHolder(view);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FunViewHolder holder, int position) {
        holder.itemView.setTag(position);
        String str = mList.get(position);
        // Objects.equals below treats a null label as unequal instead of throwing.
        holder.tvItemFun.setText(str);
        // These two labels are drawn orange.
        if (Objects.equals(str, "收银员签退") || Objects.equals(str, "模式切换")) {
            holder.tvItemFun.setTextColor(Color.rgb(255, 102, 0));
        } else {
            // Black must be set explicitly because holders are recycled, and a row reused from an
            // orange label would keep that colour.
            holder.tvItemFun.setTextColor(Color.BLACK);
        }
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public void onClick(View view) {
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(view, (Integer) view.getTag());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (mOnRemoveListener != null) {
            mOnRemoveListener.onRemove((Integer) view.getTag());
        }
        // Returning true consumes the long press even without a remove listener, so no plain click
        // follows it.
        return true;
    }

    protected static class FunViewHolder extends RecyclerView.ViewHolder {
        private TextView tvItemFun;

        private FunViewHolder(View itemView) {
            super(itemView);
            tvItemFun = itemView.findViewById(R.id.tv_item_fun);
        }
    }
}
