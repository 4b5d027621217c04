/*
 * Shows a list of strings, one row each, inflated from item_consume_mode, and turns taps into
 * index callbacks. Each row's position is stored as its view tag at bind time. onClick passes that
 * position to the item-click listener and onLongClick passes it to the remove listener, so both
 * listeners get a list index rather than the string.
 */
package com.baidu.idl.main.facesdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.example.datalibrary.listener.OnItemClickListener;
import com.example.datalibrary.listener.OnRemoveListener;

import java.util.List;

public class ConsumeModeAdapter extends RecyclerView.Adapter<ConsumeModeAdapter.ConsumeModeViewHolder> implements
        View.OnClickListener, View.OnLongClickListener {
    private List<String> mList;
    private OnItemClickListener mItemClickListener;
    private OnRemoveListener mOnRemoveListener;

    /**
     * Only stores the reference and sends no change notification, so the rows update once the
     * caller notifies the adapter.
     */
    public void setDataList(List<String> list) {
        this.mList = list;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setOnRemoveListener(OnRemoveListener onRemoveListener) {
        mOnRemoveListener = onRemoveListener;
    }

    @Override
    public ConsumeModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_consume_mode, parent, false);
        ConsumeModeViewHolder viewHolder = new ConsumeModeViewHolder(view);
        // The adapter handles every row, so the shared onClick and onLongClick tell rows apart
        // only by the tag set in onBindViewHolder.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ConsumeModeViewHolder holder, int position) {
        holder.itemView.setTag(position);
        holder.tvConsumeMode.setText(mList.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView can be drawn before setDataList is
        // called.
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
        // Returning true consumes the long press, even when no remove listener is set, so the same
        // touch is not also delivered as a plain click.
        return true;
    }

    protected static class ConsumeModeViewHolder extends RecyclerView.ViewHolder {
        private TextView tvConsumeMode;

        private ConsumeModeViewHolder(View itemView) {
            super(itemView);
            tvConsumeMode = itemView.findViewById(R.id.tv_mode);
        }
    }
}
