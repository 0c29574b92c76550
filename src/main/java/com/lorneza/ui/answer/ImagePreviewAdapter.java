/*
 * Shows DataImage entries as image previews in a RecyclerView, each row with an image and a remove
 * control. The adapter inflates and binds holders, and each holder loads the item's image path
 * with Glide. A click on either view goes to the base adapter's listener with the clicked view,
 * the position and the item at that position.
 */
package com.lorneza.ui.answer;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lorneza.R;
import com.lorneza.adapter.FilterableRecyclerAdapter;
import com.lorneza.listener.ItemClickListener;
import com.lorneza.retrofit.model.DataImage;

import java.util.ArrayList;

/** An adapter used to manage a list of images and to show them into a RecyclerView. */
public final class ImagePreviewAdapter
        extends FilterableRecyclerAdapter<DataImage, ItemClickListener<DataImage>> {
    /**
     * Instantiates a new Image preview adapter.
     *
     * @param listener the listener
     */
    public ImagePreviewAdapter(ItemClickListener<DataImage> listener) {
        super(listener);
    }

    @Override
    public ArrayList<String> getSearchableValues(DataImage item, ArrayList<String> searchItemList) {
        // Returns the list unchanged, so images add no searchable text.
        return searchItemList;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_layout_image_preview, parent, false);
        // The holder keeps the adapter so it can reach the listener and the items when a click
        // happens.
        return new ImageViewHolder(view, this);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, DataImage data) {
        ImageViewHolder imageViewHolder = (ImageViewHolder)holder;
        imageViewHolder.bindImage(data);
    }

    public static final class ImageViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private ImageView imageView;
        private ImageView removeButton;
        private final ImagePreviewAdapter adapter;

        public ImageViewHolder(View itemView, ImagePreviewAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            imageView = itemView.findViewById(R.id.ivImage);
            removeButton = itemView.findViewById(R.id.ivRemove);
        }

        public final void bindImage(DataImage image) {
            if ( !TextUtils.isEmpty(image.getImagePath()) ) {
                Glide.with(imageView).load(image.getImagePath()).into(imageView);
            } else {
                // Clearing keeps a recycled holder from still showing the previous row's image
                // when the path is empty.
                Glide.with(imageView).clear(imageView);
            }
            imageView.setOnClickListener(this);
            // Both views share one listener, so the receiver tells image from remove clicks by the
            // view it gets.
            removeButton.setOnClickListener(this);
        }

        @Override public void onClick(View v) {
            // The position is -1 (NO_POSITION) while the holder is detached or awaiting layout,
            // and skipping then avoids a get(-1).
            if (getAdapterPosition() >= 0) {
                adapter.getListener().onItemClick(v, getAdapterPosition(),
                        adapter.getAllItems().get(getAdapterPosition()));
            }
        }
    }
}
