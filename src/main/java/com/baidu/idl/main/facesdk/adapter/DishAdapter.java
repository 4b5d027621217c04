/*
 * Renders order lines from two models, DishModel and the nested ItemBean, into one row layout with
 * name, quantity, unit, a yuan amount and a delete button. onBindViewHolder turns either model
 * into display strings and formats the amount to two decimals. It then applies the permission
 * mode: with mPermisssion set, the text is enlarged and delete is hidden, otherwise delete
 * visibility depends on the row type. Row taps go through the shared onClick with the bound
 * position tag. The delete button reports getAdapterPosition to the delete listener.
 */
package com.baidu.idl.main.facesdk.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.listener.OnDeleteClickListener;
import com.baidu.idl.main.facesdk.net.model.CardBean;
import com.baidu.idl.main.facesdk.net.model.DishModel;
import com.blankj.utilcode.util.StringUtils;
import com.example.datalibrary.listener.OnItemClickListener;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Rows are either DishModel or CardBean.DataBean.BindOrderBean.ItemBean.
 */
public class DishAdapter extends RecyclerView.Adapter<DishAdapter.DishHolder> implements
        View.OnClickListener {
    private List<Object> mList;
    private OnItemClickListener mDishClickListener;
    private OnDeleteClickListener mDeleteClickListener;
    private boolean mPermisssion = false;

    /**
     * Keeps the caller's list, not a copy, and redraws every row at once.
     */
    public void setDataList(List<Object> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    /**
     * Sends no notify, so rows already on screen keep their old styling until they are bound
     * again.
     */
    public void setPermisssion(boolean permisssion) {
        this.mPermisssion = permisssion;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        mDishClickListener = itemClickListener;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.mDeleteClickListener = listener;
    }

    @Override
    public DishHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dish_info, parent, false);
        DishHolder viewHolder = new DishHolder(view);
        view.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(DishHolder holder, int position) {
        holder.itemView.setTag(position);
        Object obj = mList.get(position);
        String dishName = "";
        String dishNum = "";
        String dishUnit = "";
        Double dishAmountDouble = 0.0;
        String uid = "";
        if(obj instanceof DishModel){
            DishModel dishModel = (DishModel) obj;
            // For a DishModel the amount is unit price times count, e.g. price 3.5 and num 2 give
            // 7.0. uid is kept only for the delete-visibility check below.
            dishAmountDouble = dishModel.price * dishModel.num;
            dishName = dishModel.product_name;
            dishNum = String.valueOf(dishModel.num);
            uid = dishModel.uid;
            dishUnit = "";
        }else {
            // Any row that is not a DishModel is cast to ItemBean, so any other type throws
            // ClassCastException. Here sale_price is shown as it is, without multiplying by qty.
            CardBean.DataBean.BindOrderBean.ItemBean itemBean = (CardBean.DataBean.BindOrderBean.ItemBean) obj;
            dishAmountDouble = itemBean.sale_price;
            dishName = itemBean.product_name;
            // Whole quantities drop the decimal part: qty 2.0 shows "2", while 2.5 shows "2.5".
            if (itemBean.qty == (int) itemBean.qty) {
                dishNum = String.valueOf((int) itemBean.qty);
            } else {
                dishNum = String.valueOf(itemBean.qty);
            }
            dishUnit = itemBean.unit;
        }

        String dishAmount = "";
        // "#.00" gives no leading zero below 1, so "0" is prefixed there.
        if (dishAmountDouble >= 1) {
            // e.g. 12.5 formats as "12.50" and 3 as "3.00".
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            dishAmount = decimalFormat.format(dishAmountDouble);
        } else if (dishAmountDouble > 0 && dishAmountDouble < 1) {
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            // e.g. 0.5 formats as ".50" and becomes "0.50".
            dishAmount = "0" + decimalFormat.format(dishAmountDouble);
        } else {
            // Zero and negative amounts both show "0.00".
            dishAmount = "0.00";
        }
        holder.tvAmount.setText("￥" + dishAmount);
        holder.tvTitle.setText(dishName);
        holder.tvNum.setText(dishNum);
        holder.tvUnit.setText(dishUnit);

        // In permission mode the text is enlarged and the delete button is set to GONE, which
        // removes it from the row layout.
        if (mPermisssion) {
            holder.tvTitle.setTextSize(15.0f);
            holder.tvAmount.setTextSize(20.0f);
            holder.tvNum.setTextSize(20.0f);
            holder.tvUnit.setTextSize(18.0f);
            holder.btDelete.setVisibility(View.GONE);
        } else {
            if(obj instanceof DishModel){
                // A DishModel row offers delete only when its uid is empty. Otherwise the button
                // is INVISIBLE, which hides it but keeps its space in the layout.
                holder.btDelete.setVisibility(StringUtils.equalsIgnoreCase(uid,"")? View.VISIBLE : View.INVISIBLE);
            }else {
                holder.btDelete.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public void onClick(View view) {
        if (mDishClickListener != null) {
            mDishClickListener.onItemClick(view, (Integer) view.getTag());
        }
    }

    protected class DishHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView tvTitle;
        private AppCompatTextView tvAmount;
        private AppCompatTextView tvNum;
        private AppCompatTextView tvUnit;
        private AppCompatButton btDelete;

        private DishHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_dish_name);
            tvAmount = itemView.findViewById(R.id.tv_dish_amount);
            tvNum = itemView.findViewById(R.id.tv_dish_num);
            tvUnit = itemView.findViewById(R.id.tv_dish_unit);
            btDelete = itemView.findViewById(R.id.bt_dish_delete);
            btDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDeleteClickListener != null) {
                        // Reads the position at click time instead of the bind-time tag.
                        // RecyclerView gives NO_POSITION (-1) when the holder has no current
                        // adapter position.
                        mDeleteClickListener.onDeleteClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
