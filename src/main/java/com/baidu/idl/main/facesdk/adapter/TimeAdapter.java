/*
 * Binds a list of TimeData to rows of item_version_time, each showing a version name, a date and a
 * description. The list is held by reference. When the caller changes it, the caller must notify
 * the adapter before the rows update.
 */
package com.baidu.idl.main.facesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.net.model.TimeData;

import java.util.List;

/**
 * Lists version records: version name and date, then the change text.
 */
public class TimeAdapter extends RecyclerView.Adapter<TimeAdapter.TimeViewHolder> {
    private final LayoutInflater mInflater;
    private final List<TimeData> mList;

    public TimeAdapter(Context context, List<TimeData> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    @Override
    public TimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_version_time, parent, false);
        return new TimeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TimeViewHolder holder, int position) {
        // position always lies between 0 and getItemCount() - 1, so the lookup stays in range.
        TimeData data = mList.get(position);
        holder.tvVersion.setText(data.getVersionName());
        holder.tvTime.setText(data.getTime());
        holder.tvDescription.setText(data.getDescription());
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing, and onBindViewHolder is then never called.
        return mList != null ? mList.size() : 0;
    }

    protected static class TimeViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per inflated row and reused each time the row is recycled for another
         * record.
         */
        private TextView tvVersion;
        private TextView tvTime;
        private TextView tvDescription;

        private TimeViewHolder(View itemView) {
            super(itemView);
            tvVersion = itemView.findViewById(R.id.tv_version_name);
            tvTime = itemView.findViewById(R.id.tv_version_time);
            tvDescription = itemView.findViewById(R.id.tv_version_description);
        }
    }
}
