/*
 * Binds notification responses to list rows, where a null item in the adapter's list stands for a
 * loading row. getItemViewType gives that null item type -1. createItemViewHolder turns -1 into a
 * progress view and any other type into a NotificationViewHolder. bindItem fills only the latter,
 * so the progress row is never bound. Each holder shows the title, subtitle, read icon, a relative
 * time and an expert tag taken from one response.
 */
package com.lorneza.ui.notification;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.e.util.DateTimeUtil;
import com.lorneza.R;
import com.lorneza.adapter.FilterableRecyclerAdapter;
import com.lorneza.listener.ItemClickListener;
import com.lorneza.retrofit.response.NotificationListResponse;
import com.lorneza.ui.feed.FeedViewHolder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;

public final class NotificationAdapter extends FilterableRecyclerAdapter<NotificationListResponse, ItemClickListener<NotificationListResponse>> {


    public NotificationAdapter(@NotNull ItemClickListener<NotificationListResponse> listener) {
        super(listener);
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder createItemViewHolder(@NotNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // -1 is the view type of the loading row
        if(viewType == -1){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_layout, parent, false);
            return new FeedViewHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
            viewHolder = new NotificationViewHolder(view);
            return viewHolder;
        }
    }

    /**
     * Returns the list it receives without adding any value, so items contribute no text of their
     * own to filtering.
     */
    @NotNull
    @Override
    public ArrayList<String> getSearchableValues(@Nullable NotificationListResponse item, @NotNull ArrayList<String> searchItemList) {
        return searchItemList;
    }

    @Override
    public void bindItem(@NotNull RecyclerView.ViewHolder holder, NotificationListResponse item) {
        if (holder instanceof NotificationViewHolder) {
            ((NotificationViewHolder) holder).bind(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Non-null rows get their own position as their type, so row 0 is type 0 and row 5 is type
        // 5; only a null item yields -1, which no position can equal.
        return getItemList().get(position) == null ? -1 : position;
    }
    public static final class NotificationViewHolder extends RecyclerView.ViewHolder {
        private ImageView readIcon,expertTag;
        private TextView title, timestamp,subTitle;

        public NotificationViewHolder(@NotNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            subTitle = itemView.findViewById(R.id.tv_sub_title);
            timestamp = itemView.findViewById(R.id.tv_timestamp);
            readIcon = itemView.findViewById(R.id.iv_notification_read);
            expertTag = itemView.findViewById(R.id.ivExpertTag);
        }

        public final void bind(@NotNull NotificationListResponse notification) {
            title.setText(notification.getNotification());
            subTitle.setText(notification.getQuestion_title());
            timestamp.setText(notification.getCreated_at());
            // Only a status of exactly "1" hides the read icon; any other value shows it.
            if (notification.getStatus().equals("1")) readIcon.setVisibility(View.GONE);
            else readIcon.setVisibility(View.VISIBLE);

            // TextUtils.isEmpty is true for both null and "", so either one hides the subtitle
            // line.
            if(TextUtils.isEmpty(notification.getQuestion_title())) {

                subTitle.setVisibility(View.GONE);
            }else{
                subTitle.setVisibility(View.VISIBLE);
            }

            // This replaces the raw created_at text set above: parseToMillis turns it into epoch
            // milliseconds, and getRelativeTimeSpanString renders the gap to the current time in
            // abbreviated form, such as some minutes or hours ago.
            String relativeTime = DateUtils.getRelativeTimeSpanString(
                    DateTimeUtil.Companion.getInstance().parseToMillis(notification.getCreated_at()),
                    System.currentTimeMillis(),
                    DateUtils.FORMAT_ABBREV_TIME
            ).toString();
            Log.v("ViewHolder","bind"+relativeTime);
            timestamp.setText(relativeTime);

            if(notification.is_expert()){
                expertTag.setVisibility(View.VISIBLE);
            }else{
                expertTag.setVisibility(View.GONE);
            }


        }
    }
}
