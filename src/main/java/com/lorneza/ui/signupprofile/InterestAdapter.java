/*
 * Shows interest items in a recycler grid, each cell with the interest's text, its image loaded
 * through Glide and a selector marked by the item's own selected flag. Selection is kept on the
 * Interest objects themselves, so the view holder reads it at bind time and both selection queries
 * scan the adapter's item list for it.
 */
package com.lorneza.ui.signupprofile;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.lorneza.R;
import com.lorneza.adapter.FilterableRecyclerAdapter;
import com.lorneza.listener.ItemClickListener;
import com.lorneza.retrofit.response.Interest;

import java.util.ArrayList;
import java.util.List;

public final class InterestAdapter extends FilterableRecyclerAdapter<Interest, ItemClickListener<Interest>> {
    public InterestAdapter(ItemClickListener<Interest> listener) {
        super(listener);
    }

    @Override
    public ArrayList<String> getSearchableValues(Interest interest, ArrayList<String> searchItemList) {
        return searchItemList;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_interest, parent, false);
        return new InterestViewHolder(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Interest item) {
        // Only holders made by createItemViewHolder are bound; a holder of any other type is left
        // untouched.
        if (holder instanceof InterestViewHolder){
            ((InterestViewHolder) holder).bind(item, this);
        }
    }

    public final List<Interest> getSelectedInterests(){
        final List<Interest> interests = new ArrayList<>();
        for (Interest interest: getItemList()){
            if (interest.isSelected()){
                interests.add(interest);
            }
        }

        return interests;
    }

    /**
     * Builds the ids as strings in list order, so selected ids 4 and 9 give ["4", "9"]; the
     * activity joins these for its save request.
     */
    public final ArrayList<String> getSelectedIds(){
        final ArrayList<String> ids = new ArrayList<>();
        for (Interest interest: getItemList()){
            if (interest.isSelected()){
                ids.add(String.valueOf(interest.getId()));
            }
        }

        return ids;
    }

    public static final class InterestViewHolder extends RecyclerView.ViewHolder {
        public InterestViewHolder(View itemView) {
            super(itemView);
        }

        public final void bind(Interest interest, InterestAdapter adapter){
            ((AppCompatTextView) itemView.findViewById(R.id.tvInterest))
                    .setText(interest != null ? interest.getValue() : null);

            Glide.with((AppCompatImageView) itemView.findViewById(R.id.ivInterest))
                    .load("" + (interest != null ? interest.getImage() : null))
                    .into((AppCompatImageView) itemView.findViewById(R.id.ivInterest));

            // Setting the selected state on the selector frame lets the layout show the choice; a
            // null interest shows as unselected.
            itemView.findViewById(R.id.flSelector).setSelected(interest != null && interest.isSelected());
        }
    }
}
