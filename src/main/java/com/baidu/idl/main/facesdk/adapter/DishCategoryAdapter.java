/*
 * Lists dish categories by name and keeps at most one of them highlighted. selectedPosition holds
 * the chosen index, starting at NO_POSITION, and onBindViewHolder marks a row selected only when
 * its position matches. A tap rebinds the old and new rows so the highlight moves. It then reports
 * the tap, with the stored RecyclerView and the row's tag position, to the item-click listener.
 */
package com.baidu.idl.main.facesdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.listener.OnRecyclerViewItemClickListener;
import com.baidu.idl.main.facesdk.net.model.CategoriesResultBean;

import java.util.List;

public class DishCategoryAdapter extends
        RecyclerView.Adapter<DishCategoryAdapter.DishCategoryHolder> {
    private List<CategoriesResultBean.DataBean.CategoriesBean> mList;
    /**
     * setDataList does not reset this, so after new data arrives the same index stays highlighted.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private OnRecyclerViewItemClickListener mDishClickListener;
    private RecyclerView mRecyclerView;

    public void setDataList(List<CategoriesResultBean.DataBean.CategoriesBean> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    public void setRecyclerView(RecyclerView anRecyclerView) {
        mRecyclerView = anRecyclerView;
    }

    public void setRecyclerViewItemClickListener(OnRecyclerViewItemClickListener recyclerViewItemClickListener) {
        mDishClickListener = recyclerViewItemClickListener;
    }

    @Override
    public DishCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dish_category, parent, false);
        return new DishCategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(DishCategoryHolder holder, final int position) {
        holder.itemView.setTag(position);
        CategoriesResultBean.DataBean.CategoriesBean bean = mList.get(position);
        holder.tvName.setText(bean.category_name);

        // Both states are set because holders are recycled, and a holder reused from the selected
        // row would otherwise stay highlighted.
        if (selectedPosition == position) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }

        // A new listener is attached on every bind, so each one captures the position of that
        // bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // e.g. with row 2 selected, tapping row 5 rebinds row 2 as unselected, sets
                // selectedPosition to 5 and rebinds row 5 as selected. Tapping the selected row
                // again just rebinds it.
                if (selectedPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(selectedPosition);
                }
                selectedPosition = position;
                notifyItemChanged(position);

                if (mDishClickListener != null) {
                    // mRecyclerView is null unless setRecyclerView was called first.
                    mDishClickListener.OnRecyclerViewItemClick(mRecyclerView, view, (Integer) view.getTag());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    protected static class DishCategoryHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout clDish;
        private AppCompatTextView tvName;

        private DishCategoryHolder(View itemView) {
            super(itemView);
            clDish = itemView.findViewById(R.id.cl_dish_bg);
            tvName = itemView.findViewById(R.id.tv_dish_name);
        }
    }
}
