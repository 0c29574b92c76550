/*
 * Bottom-sheet dialog that lists items for the user to pick one, with a search box that filters
 * the list. The nested Builder copies title, items, field name and listener into fields of a new
 * sheet. Views and the adapter are created only in onCreateView, which inflates the layout, wires
 * the views, then builds the adapter and applies any preselection. Typing runs the adapter's
 * filter. A row click reports the item to the listener and cancels the dialog, and the close icon
 * also cancels it. All configuration lives in fields, and the fragment is retained across
 * configuration changes.
 */
package com.lorneza.custom.singleChoiceBottomSheet;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorneza.R;
import com.lorneza.adapter.FilterRecyclerView;
import com.lorneza.listener.ItemClickListener;

import java.util.ArrayList;

public class SingleChoiceBottomSheet<ItemType extends Comparable<ItemType>>
        extends BottomSheetDialogFragment
        implements View.OnClickListener, SearchView.OnQueryTextListener,
        ItemClickListener<ItemType> {

    private ImageView closeButton;
    private TextView titleView, noDataView;
    private CustomSearchView searchView;
    private FilterRecyclerView recyclerView;
    private SingleChoiceAdapter<ItemType> adapter;

    private String title;
    private String emptyMessage = "No data found";
    /**
     * -1 means no preselected index; a set index takes priority over selectedItem, both here and
     * in the Builder.
     */
    private int selectedIndex = -1;
    private String fieldName;

    private ArrayList<ItemType> items;
    private ItemType selectedItem;
    private OnItemClickListener<ItemType> listener;

    /**
     * Must run before setupAdapter, which needs recyclerView; the title field must already be set
     * by the Builder.
     */
    private void bindViews(View v) {
        closeButton = v.findViewById(R.id.iv_close);
        titleView = v.findViewById(R.id.tv_title);
        searchView = v.findViewById(R.id.search_view);
        recyclerView = v.findViewById(R.id.recyclerView);
        noDataView = v.findViewById(R.id.tvNoData);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(
                getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setEmptyMsgHolder(noDataView);

        searchView.setOnQueryTextListener(this);
        closeButton.setOnClickListener(this);
        titleView.setText(title);
    }

    /**
     * Items are added before the preselection because selectItemAt accepts only indices below the
     * current item count.
     */
    private void setupAdapter() {
        adapter = new SingleChoiceAdapter<>(this, fieldName);
        this.recyclerView.setAdapter(adapter);
        adapter.addItems(items);

        if (getSelectedIndex() != -1)
            adapter.selectItemAt(getSelectedIndex());
        else if (getSelectedItem() != null)
            adapter.selectItem(getSelectedItem());
    }

    private void cancelDialog() {
        getDialog().cancel();
    }

    @Override
    public void onIndexChanged(int messageRes) {
        // The messageRes argument is ignored; the sheet always shows its own emptyMessage string.
        recyclerView.showEmptyMessage(emptyMessage);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to SearchView's default handling, since filtering already
        // happens on each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change re-filters with the whole current query, not just the typed character.
        adapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public void onItemClick(View v, int position, ItemType item) {
        // listener is non-null here, because onCreateView dismisses the sheet before any rows
        // exist when it is null; the listener runs before the dialog is cancelled.
        listener.onItemSelected(position, item);
        cancelDialog();
    }

    private ItemType getSelectedItem() {
        return selectedItem;
    }

    private void setSelectedItem(ItemType selectedItem) {
        this.selectedItem = selectedItem;
    }

    private int getSelectedIndex() {
        return selectedIndex;
    }

    private void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setItems(ArrayList<ItemType> items) {
        this.items = items;
    }

    private void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    private void setListener(OnItemClickListener<ItemType> listener) {
        this.listener = listener;
    }

    /**
     * The arguments Bundle stays empty; the Builder sets fields directly, so nothing is stored in
     * the arguments.
     */
    private static SingleChoiceBottomSheet newInstance() {
        Bundle args = new Bundle();
        SingleChoiceBottomSheet fragment = new SingleChoiceBottomSheet();
        fragment.setArguments(args);
        return fragment;
    }

    public void setEmptyMessage(String emptyMessage) {
        this.emptyMessage = emptyMessage;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close)
            cancelDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the items and listener fields across configuration changes
        // such as rotation, which the empty arguments would not restore.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // After the process was killed, the system recreates the sheet without its items and
        // listener, which lived only in fields, so that sheet closes instead of showing.
        if (listener == null) {
            dismiss();
            return null;
        }
        View v = inflater.inflate(R.layout.bottom_sheet_dialog_single_choice,
                container, false);
        bindViews(v);
        setupAdapter();
        return v;
    }

    /**
     * Collects the sheet's settings; only build() creates a sheet. The defaults for emptyMessage
     * and selectedIndex match the sheet's own.
     */
    public static class Builder<ItemType extends Comparable<ItemType>> {

        String title, fieldName;
        String emptyMessage = "No data found";
        int selectedIndex = -1;

        ArrayList<ItemType> items;
        ItemType selectedItem;

        OnItemClickListener<ItemType> listener;

        public Builder(OnItemClickListener<ItemType> listener) {
            this.listener = listener;
        }

        public Builder<ItemType> setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder<ItemType> setFieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder<ItemType> setItems(ArrayList<ItemType> items) {
            this.items = items;
            return this;
        }

        public SingleChoiceBottomSheet<ItemType> build() {
            // A missing field name is replaced with an empty string, so the adapter never receives
            // null.
            fieldName = fieldName == null ? "" : fieldName;
            SingleChoiceBottomSheet dialog = newInstance();
            dialog.setFieldName(fieldName);
            dialog.setItems(items);
            dialog.setTitle(title);
            dialog.setEmptyMessage(emptyMessage);
            dialog.setListener(listener);

            // The same precedence as setupAdapter: an index, when set, wins and selectedItem is
            // not copied.
            if (selectedIndex != -1)
                dialog.setSelectedIndex(selectedIndex);
            else if (selectedItem != null)
                dialog.setSelectedItem(selectedItem);

            return dialog;
        }
    }
}
