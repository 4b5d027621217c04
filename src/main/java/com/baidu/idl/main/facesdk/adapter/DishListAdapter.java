/*
 * Lists products with name, "/unit", a yuan price and a linked or unlinked label. Each row carries
 * its bound position as a tag. The shared onClick passes that index, together with the
 * RecyclerView given through setRecyclerView, to the item-click listener.
 */
package com.baidu.idl.main.facesdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.listener.OnRecyclerViewItemClickListener;
import com.baidu.idl.main.facesdk.net.model.DishBean;

import java.util.List;

public class DishListAdapter extends
        RecyclerView.Adapter<DishListAdapter.DishListHolder> implements
        View.OnClickListener {
    private List<DishBean.DataBean.ProductsBean> mList;
    private OnRecyclerViewItemClickListener mDishClickListener;
    private RecyclerView mRecyclerView;

    public void setDataList(List<DishBean.DataBean.ProductsBean> list) {
        this.mList = list;
        // Redraws every row, so one call is enough after swapping lists.
        notifyDataSetChanged();
    }

    public void setRecyclerView(RecyclerView anRecyclerView) {
        mRecyclerView = anRecyclerView;
    }

    public void setRecyclerViewItemClickListener(OnRecyclerViewItemClickListener recyclerViewItemClickListener) {
        mDishClickListener = recyclerViewItemClickListener;
    }

    @Override
    public DishListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dish_list, parent, false);
        DishListHolder viewHolder = new DishListHolder(view);
        // One handler serves all rows, which is why onBindViewHolder must tag each itemView with
        // its position.
        view.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(DishListHolder holder, int position) {
        holder.itemView.setTag(position);
        DishBean.DataBean.ProductsBean bean = mList.get(position);
        holder.tvName.setText(bean.product_name);
        holder.tvNum.setText("/" + bean.unit);
        // The price is joined by string concatenation, so its text follows Java's default
        // conversion, not a fixed two-decimal format.
        holder.tvAmount.setText("￥" + bean.price);
        // uids is a JSON array; "[]" means no tag is linked.
        holder.tvBind.setText(bean.uids.length() > 2 ? "已关联" : "未关联");
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before data arrives.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public void onClick(View view) {
        if (mDishClickListener != null) {
            // The first argument is null if setRecyclerView was never called, so the listener must
            // allow for that.
            mDishClickListener.OnRecyclerViewItemClick(
                    mRecyclerView, view, (Integer) view.getTag());
        }
    }

    protected static class DishListHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView tvName;
        private AppCompatTextView tvNum;
        private AppCompatTextView tvAmount;
        private AppCompatTextView tvBind;

        private DishListHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_dish_name);
            tvNum = itemView.findViewById(R.id.tv_dish_num);
            tvAmount = itemView.findViewById(R.id.tv_dish_amount);
            tvBind = itemView.findViewById(R.id.tv_dish_bind);
        }
    }
}
