/*
 * Lists user search results, showing each user's full name and bio with the search text
 * highlighted, a profile image and a clickable chip per interest. A null entry in the item list
 * gets a progress row and any other entry gets a UserViewHolder. bindItem passes the text stored
 * by setHighlightText to the holder, so rows bound after a change use the new query. Profile image
 * clicks and interest chip clicks go to the ItemClickListener passed to the constructor.
 */
package com.lorneza.ui.globalsearch;

import android.support.design.chip.Chip;
import android.support.design.chip.ChipGroup;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorneza.R;
import com.lorneza.adapter.FilterableRecyclerAdapter;
import com.lorneza.listener.ItemClickListener;
import com.lorneza.retrofit.response.globleSearchResponse.User;
import com.lorneza.ui.feed.FeedViewHolder;
import com.lorneza.util.ImageLoader;
import com.lorneza.util2.Const;

import java.util.ArrayList;

public final class UserAdapter extends FilterableRecyclerAdapter<User, ItemClickListener<User>> {

    /**
     * Read on every bind and must stay non-null, because bindItem throws NullPointerException for
     * a user row when it is null.
     */
    private String highlightText = "";

    public UserAdapter(ItemClickListener<User> listener) {
        super(listener);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // View type -1 marks a null list entry and gets the progress layout; any other type, which
        // is the row's position, gets a user row.
        if (viewType == -1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_layout, parent, false);
            holder = new FeedViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
            holder = new UserViewHolder(view, this);
        }
        return holder;
    }

    @Override
    public ArrayList<String> getSearchableValues(User user, ArrayList<String> searchItemList) {
        // Returns the passed list unchanged, so a user adds no values of its own to filtering.
        return searchItemList;
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, User item) {
        // Progress holders fail this check, so null entries bind nothing.
        if (holder instanceof UserViewHolder) {
            if (highlightText == null) {
                throw new NullPointerException();
            }
            ((UserViewHolder) holder).bind(item, highlightText);
        }
    }

    public void setHighlightText(String searchText) {
        highlightText = searchText;
    }

    @Override
    public int getItemViewType(int position) {
        // A non-null row uses its position as its view type, e.g. position 2 gives type 2, and a
        // null entry gives -1.
        return getItemList().get(position) == null ? -1 : position;
    }

    public static final class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final UserAdapter adapter;
        private TextView nameView;
        private TextView bioView;
        private ImageView profileImageView;
        private ChipGroup interestsGroup;

        public UserViewHolder(View itemView, UserAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            this.nameView = (TextView) itemView.findViewById(R.id.tvName);
            this.bioView = (TextView) itemView.findViewById(R.id.tvContent);
            this.profileImageView = (ImageView) itemView.findViewById(R.id.ivProfilePic);
            this.interestsGroup = (ChipGroup) itemView.findViewById(R.id.chipGroup);

        }

        public final void bind(final User user, String searchText) {

            // Composes first name, space, last name and a trailing space, e.g. "Ada" and
            // "Lovelace" give "Ada Lovelace ".
            nameView.setText(new StringBuilder().append(user != null ? user.getFirstName() : null).append(' ').append(user != null ? user.getLastName() : null).append(' ').toString());
            // Highlighting runs on the composed text read back from the view, so the query is
            // matched against the whole name rather than each part alone.
            nameView.setText(Const.Companion.getInstance().highlightMatches(searchText, nameView.getText().toString()));
            String bio = user != null ? user.getBio() : null;
            // A user without a bio gets an empty bio line.
            if (bio == null) {
                bio = "";
            }
            bioView.setText(Const.Companion.getInstance().highlightMatches(searchText, bio));
            // Concatenating with "" means a null image is passed as the text "null" instead of
            // null.
            ImageLoader.load(profileImageView, "" + (user != null ? user.getImage() : null));
            profileImageView.setOnClickListener(this);

            // Clearing first stops chips from a recycled row piling up under the new user's chips.
            interestsGroup.removeAllViews();
            // An empty interest list gives -1 and skips the loop; otherwise i runs from 0 through
            // lastIndex inclusive, e.g. 2 interests give i = 0, 1.
            int lastIndex = (user != null ? user.getInterests() : null).size() - 1;
            if (lastIndex >= 0) {
                for (int i = 0; ; i++) {
                    final Chip chip = Const.Companion.getInstance().createInterestChipWithHighlight(searchText, user.getInterests().get(i).getValue(), itemView.getContext());
                    chip.setTag(user.getInterests().get(i).getId());
                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            // The chip tag holds the interest id. It is copied onto the user
                            // before the listener is called with interestsGroup as the view.
                            user.setSelectedInterestId(chip.getTag().toString());
                            // The position is read when the chip is clicked, not when it was
                            // bound.
                            adapter.getListener().onItemClick(interestsGroup, getAdapterPosition(), user);
                            Log.v("FeedFragmentAdapter", "onBindData chipclick : " + chip.getTag());
                        }
                    });
                    interestsGroup.addView(chip);
                    if (i == lastIndex) break;
                }
            }

        }

        @Override
        public void onClick(View view) {
            // A negative position (RecyclerView.NO_POSITION) means the holder is no longer tied to
            // a row, so the click is ignored.
            if (getAdapterPosition() >= 0) {
                if (view == null) {
                    throw new NullPointerException();
                }
                // The item is fetched from getAllItems at the current position, not captured at
                // bind time.
                this.adapter.getListener().onItemClick(view, getAdapterPosition(),
                        this.adapter.getAllItems().get(getAdapterPosition()));
            }
        }
    }
}
