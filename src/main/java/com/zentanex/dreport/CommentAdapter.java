/*
 * Backs a RecyclerView list of comment items and tracks at most one long-press selection. Callers
 * change the shared list through insertItem, replaceItems and appendItems, none of which notifies
 * the view, so the caller must issue the matching notify call. A long press toggles the item's
 * selected flag, clears any other selection and reports the position to the OnSelectListener.
 * Binding then paints each row's background from that item's flag.
 */
package com.zentanex.dreport;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentanex.dreport.model.CommentItems;

import java.util.List;

final class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<CommentItems.CommentItem> items;
    /**
     * Index of the last long-pressed item, or -1 when there is none; insertItem shifts it so it
     * keeps pointing at the same item.
     */
    private int selectedPosition = -1;
    private final OnSelectListener listener;

    CommentItems.CommentItem getItem(int position) {
        return items.get(position);
    }

    void insertItem(CommentItems.CommentItem item, int position) {
        items.add(position, item);
        // An insert at or before the selection pushes it down: with selection 3, an insert at 2
        // gives 4, while an insert at 5 leaves 3.
        if (position <= selectedPosition) selectedPosition++;
    }

    void replaceItems(List<CommentItems.CommentItem> newItems) {
        // An old index means nothing in the new list, so the selection is reset before the
        // contents are swapped.
        selectedPosition = -1;
        items.clear();
        items.addAll(newItems);
    }

    void appendItems(List<CommentItems.CommentItem> newItems) {
        items.addAll(newItems);
    }


    protected int getSelectedPosition() {

        return this.selectedPosition;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal serves as the view type, but onCreateViewHolder inflates the same
        // comment layout for every type.
        return items.get(position).type.ordinal();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final CommentItems.CommentItem commentItem = items.get(position);
        // Items of any other type get no binding here.
        if (commentItem.type == CommentItems.CommentType.COMMENT) {
            final CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            final TextView commentText = commentViewHolder.commentText;
            final TextView commentAgeText = commentViewHolder.commentAge;

            commentText.setText(commentItem.text);
            commentAgeText.setText(commentItem.getAge());
            if (commentItem.selected) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.comment_selection));
            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.backGroundColor));
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final View view = layoutInflater.inflate(R.layout.comment_item, parent, false);
        final CommentViewHolder holder = new CommentViewHolder(view);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A holder that is being removed or is not yet laid out has NO_POSITION, and the
                // press is then ignored.
                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return false;
                final CommentItems.CommentItem commentItem = items.get(adapterPosition);
                commentItem.selected = !commentItem.selected;
                // Clears the previous selection so only one item stays highlighted, and rebinds
                // that row.
                if (selectedPosition != -1 && selectedPosition != adapterPosition) {
                    getItem(selectedPosition).selected = false;
                    notifyItemChanged(selectedPosition);

                }
                selectedPosition = adapterPosition;
                notifyItemChanged(adapterPosition);
                listener.onSelected(adapterPosition);
                // Returning false leaves the long click unconsumed by this listener.
                return false;
            }
        });
        return holder;
    }

    public CommentAdapter(List<CommentItems.CommentItem> items, OnSelectListener listener) {
        this.items = items;
        this.listener = listener;
    }

    private static class CommentViewHolder extends RecyclerView.ViewHolder {

        final TextView commentText;
        final TextView commentAge;

        public CommentViewHolder(View itemView) {
            super(itemView);
            commentText = (TextView) itemView.findViewById(R.id.comment_text);
            commentAge = (TextView) itemView.findViewById(R.id.comment_age);

        }
    }

    public interface OnSelectListener {
        void onSelected(int position);
    }
}
