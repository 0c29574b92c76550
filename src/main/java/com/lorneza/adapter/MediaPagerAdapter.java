package com.lorneza.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorneza.R;

import java.util.ArrayList;

/**
 * One page per image: a server URL or a local file path, loaded with Glide. Pages take no
 * touches, so the pager's own touch listener and swipes keep working.
 */
public class MediaPagerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<String> images;

    public MediaPagerAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images != null ? images : new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(context).load(images.get(position))
                .apply(new RequestOptions().placeholder(R.drawable.placeholder_video).error(R.drawable.placeholder_video))
                .into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
