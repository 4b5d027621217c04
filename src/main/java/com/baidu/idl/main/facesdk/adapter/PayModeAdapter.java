/*
 * Shows payment-mode names as one text row each. Each row's position is tagged at bind time. A tap
 * sends it to the item-click listener and a long press sends it to the remove listener, so both
 * get an index into the list passed to setDataList.
 */
package com.baidu.idl.main.facesdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.example.datalibrary.listener.OnItemClickListener;
import com.example.datalibrary.listener.OnRemoveListener;

import java.util.List;

public class PayModeAdapter extends RecyclerView.Adapter<PayModeAdapter.PayModeHolder> implements
        View.OnClickListener, View.OnLongClickListener {
    private List<String> mList;
    private OnItemClickListener mItemClickListener;
    private OnRemoveListener mOnRemoveListener;

    public void setDataList(List<String> list) {
        // No notify call here, so the rows change once the caller notifies the adapter.
        this.mList = list;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setOnRemoveListener(OnRemoveListener onRemoveListener) {
        mOnRemoveListener = onRemoveListener;
    }

    @Override
    public PayModeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_paymode, parent, false);
        PayModeHolder viewHolder = new PayModeHolder(view);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PayModeHolder holder, int position) {
        holder.itemView.setTag(position);
        // getItemCount returns 0 for a null list, so binding only runs after setDataList has
        // supplied one.
        holder.tvPay.setText(mList.get(position));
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
        // Returning true marks the long press as handled even when no remove listener is set.
        return true;
    }

    protected static class PayModeHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView tvPay;
        private PayModeHolder(View itemView) {
            super(itemView);
            tvPay = itemView.findViewById(R.id.tv_pay);
        }
    }
}
