/*
 * Lists question search results in a RecyclerView, showing each question's author, text, hashtag
 * chips and clickable interest chips, with the current search text highlighted. A null entry in
 * the item list gets a progress row and any other entry gets a question row. bindItem hands each
 * QuestionViewHolder the text stored by setHighlightText, so rows bound after a change pick up the
 * new query. Profile image clicks and interest chip clicks go to the ItemClickListener passed to
 * the constructor, and a chip click first records that chip's interest id on the question.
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
import com.lorneza.retrofit.response.globleSearchResponse.Question;
import com.lorneza.ui.feed.FeedViewHolder;
import com.lorneza.util.ImageLoader;
import com.lorneza.util2.Const;

import java.util.ArrayList;

public final class QuestionAdapter extends FilterableRecyclerAdapter<Question, ItemClickListener<Question>> {

    /**
     * Read on every bind and must stay non-null, because bindItem throws NullPointerException for
     * a question row when it is null.
     */
    private String highlightText = "";

    public QuestionAdapter(ItemClickListener<Question> listener) {
        super(listener);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // View type -1 marks a null list entry (see getItemViewType) and gets the progress layout,
        // while any other type, which is the row's position, gets a question row.
        if (viewType == -1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_layout, parent, false);
            holder = new FeedViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question, parent, false);
            holder = new QuestionViewHolder(view, this);
        }
        return holder;
    }

    @Override
    public ArrayList<String> getSearchableValues(Question question, ArrayList<String> searchItemList) {
        // Returns the passed list unchanged, so a question adds no values of its own to filtering.
        return searchItemList;
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Question item) {

        // Progress holders fail this check, so null entries bind nothing.
        if (holder instanceof QuestionViewHolder) {
            if (highlightText == null) {
                throw new NullPointerException();
            }
            ((QuestionViewHolder) holder).bind(item, highlightText);
        }
    }

    public void setHighlightText(String searchText) {
        highlightText = searchText;
    }

    @Override
    public int getItemViewType(int position) {
        // A non-null row returns its own position as the view type, so position 3 gives type 3 and
        // a null entry gives -1.
        return getItemList().get(position) == null ? -1 : position;
    }

    public static final class QuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final QuestionAdapter adapter;
        private TextView nameView;
        private TextView categoryView;
        private TextView contentView;
        private ImageView profileImageView;
        private ChipGroup tagsGroup, interestsGroup;

        public QuestionViewHolder(View itemView, QuestionAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            this.nameView = (TextView) itemView.findViewById(R.id.tvName);
            this.categoryView = (TextView) itemView.findViewById(R.id.tvCategory);
            this.contentView = (TextView) itemView.findViewById(R.id.tvContent);
            this.profileImageView = (ImageView) itemView.findViewById(R.id.ivProfilePic);
            this.tagsGroup = (ChipGroup) itemView.findViewById(R.id.chipGroup);
            this.interestsGroup = (ChipGroup) itemView.findViewById(R.id.chipGroupInterest);
        }

        public final ChipGroup getInterestsGroup() {
            return interestsGroup;
        }

        /**
         * Sets the plain author and text first, rebuilds both chip groups, then replaces the
         * author and text with highlighted versions of the same values.
         */
        public final void bind(final Question question, String searchText) {
            nameView.setText(question != null ? question.getCreatedBy() : null);
            contentView.setText(question != null ? question.getQuestion() : null);
            // Clearing first stops chips from a recycled row piling up under the new question's
            // chips.
            tagsGroup.removeAllViews();
            for (String tag : question.getTags()) {
                // Each tag becomes a chip with a leading "#", e.g. tag "java" shows "#java",
                // highlighted against searchText.
                tagsGroup.addView(Const.Companion.getInstance().createChipWithHighlight(searchText, "#" + tag, itemView.getContext()));
            }
            interestsGroup.removeAllViews();
            // An empty interest list gives -1 and skips the loop; otherwise i runs from 0 through
            // lastIndex inclusive, e.g. 3 interests give i = 0, 1, 2.
            int lastIndex = question.getInterests().size() - 1;
            if (lastIndex >= 0) {
                for (int i = 0; ; i++) {
                    // The chip is final so the click listener can read its tag.
                    final Chip chip = Const.Companion.getInstance().createAccentChipWithHighlight(searchText, question.getInterests().get(i).getInterest(), itemView.getContext());
                    chip.setTag(question.getInterests().get(i).getInterestId());
                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            // The selected interest id is written onto the question before the
                            // listener runs, and the view passed is interestsGroup rather than the
                            // chip.
                            question.setSelectedInterestId(chip.getTag().toString());
                            // The position is read when the chip is clicked, not when it was
                            // bound.
                            getAdapter().getListener().onItemClick(interestsGroup, getAdapterPosition(), question);
                            Log.v("FeedFragmentAdapter", "onBindData chipclick : " + chip.getTag());
                        }
                    });
                    interestsGroup.addView(chip);
                    if (i == lastIndex) break;
                }
            }

            // A profile image click is handled by onClick below.
            profileImageView.setOnClickListener(this);
            // Concatenating with "" means a null image is passed as the text "null" instead of
            // null.
            ImageLoader.load(profileImageView, "" + question.getImage());

            nameView.setText(Const.Companion.getInstance().highlightMatches(searchText, question.getCreatedBy()));
            contentView.setText(Const.Companion.getInstance().highlightMatches(searchText, question.getQuestion()));

        }

        public final QuestionAdapter getAdapter() {
            return adapter;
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
