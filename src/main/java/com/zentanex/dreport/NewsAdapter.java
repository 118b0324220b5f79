/*
 * Feeds a RecyclerView with news items, showing only those whose section matches the current one
 * (every item for ALL) and drawing each item's text runs into one styled TextView, with an image
 * row layout when the item has a picture. visibleItems is derived from items and section by
 * filterItems, so both should be changed through setItems and setSection so the shown list is
 * rebuilt. A tap goes from the view holder's ItemClickListener to the adapter, which passes the
 * article's first title and URL to the ArticleOpenListener, marks the item read and rebinds it so
 * it takes the read colour.
 */
package com.zentanex.dreport;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentanex.dreport.model.NewsItems;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses Picasso lib. Image type item layout has an ImageView which is manually
 * sized.
 *
 * It uses two listeners (titled 'ItemClickListener' and 'ArticleOpenListener'):
 * one for a click on an item and the other to open the clicked article.
 */

final class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ItemViewHolder> {

    /**
     * Read on every bind for the "txtSize" preference, so a size change shows as rows are rebound.
     */
    private final SharedPreferences prefs;
    private final ArticleOpenListener listener;
    private NewsItems.NewsItem.Section section;
    /**
     * The full unfiltered list; it is package-visible, and assigning it directly leaves
     * visibleItems out of step.
     */
    List<NewsItems.NewsItem> items;
    /**
     * For ALL this is the same list object as items; otherwise it is a new list. It is null when
     * the adapter is built with null items, which getItemCount reports as zero rows.
     */
    private List<NewsItems.NewsItem> visibleItems;

    NewsAdapter(SharedPreferences prefs, ArticleOpenListener articleOpenListener, List<NewsItems.NewsItem> items,
                                  NewsItems.NewsItem.Section section) {

        this.items = items;
        this.section = section;
        // filterItems reads section, so section has to be assigned on the line above first.
        this.visibleItems = (items != null) ? filterItems() : items;
        this.prefs = prefs;
        this.listener = articleOpenListener;
    }

    /**
     * Keeps list order; for example items TOP, LEFT, TOP filtered by TOP give two items. An item
     * whose section was never set (null) matches only ALL.
     */
    private List<NewsItems.NewsItem> filterItems() {

        if (section == NewsItems.NewsItem.Section.ALL) {
            return items;
        }

        List<NewsItems.NewsItem> filteredItems = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {

            NewsItems.NewsItem item = items.get(i);
            if (item.section == section) {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }

    @Override
    public NewsAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;
        // View types come from getItemViewType: 0 for text-only rows and 1 for rows with an image;
        // any other value also gets the image layout.
        switch (viewType) {

            case 0:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.news_item, null);
                // The view type is passed on so the holder looks up the ImageView only in image
                // layouts.
                return new ItemViewHolder(itemView, viewType);

            case 1:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.news_item_img, null);
                return new ItemViewHolder(itemView, viewType);

            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.news_item_img, null);
                return new ItemViewHolder(itemView, viewType);
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    private void bindItemViewHolder(ItemViewHolder holder, int position) {

        // position indexes the filtered list, not items.
        final NewsItems.NewsItem item = visibleItems.get(position);
        final TextView textView = holder.textView;
        View divider = holder.divider;
        ImageView imgView = holder.imageView;
        // The last item of a group gets a solid line below it; the others get a dotted one.
        divider.setBackgroundResource((item.isLast) ?  R.drawable.line_seperator : R.drawable.dotted_seperator);

        int textSize;
        // The preference is stored as a string: "1" gives 16 sp, "2" or no value gives 18 sp,
        // anything else 20 sp.
        switch (prefs.getString("txtSize", "2")) {

            case "1":
                textSize = 16;
                break;
            case "2":
                textSize = 18;
                break;
            default:
                textSize = 20;
                break;
        }

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // Each Text becomes one run, with a blank line between runs; texts "A" and "B" give
        // "A\n\nB".
        for (int i = 0; i < item.texts.size(); i++) {

            NewsItems.NewsItem.Text t = item.texts.get(i);
            if (i != 0) {
                spannableStringBuilder.append("\n\n");
            }

            // imgView exists only for view type 1, which getItemViewType returns exactly when
            // item.img is non-null, so the two conditions agree.
            if(item.img != null) {
                Resources resources = imgView.getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();

                // The width is the screen width capped at 800 px. A 1080 px screen with a 400×300
                // image gives 800 wide and 300*800/400 = 600 high; zero or missing sizes leave it
                // square at 800×800.
                int width = Math.min(metrics.widthPixels, 800);
                int newHeight = width;
                int imgHeight = item.img.height;
                int imgWidth = item.img.width;

                // Keep the image's aspect ratio at the target width
                if ((imgHeight > 0) && (imgWidth > 0))
                    newHeight = imgHeight * width / imgWidth;

                Picasso.get()
                        .load(item.img.src)
                        .resize(width, newHeight)
                        .tag("picasso")
                        .into(imgView);
            }

            spannableStringBuilder.append(t.title);
            if (t.italics) {

                // The span starts at the length minus the title length, so it covers only the
                // title just appended and not the separator before it.
                spannableStringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), spannableStringBuilder.length() - t.title.length(),
                        spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Red and blue runs keep their colour whether or not the item is read; other runs,
            // including those whose colour was never parsed (null), switch between the read and
            // unread colours.
            if (t.textColor == NewsItems.NewsItem.Text.TextColor.RED) {

                spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(textView.getContext(), R.color.r_text_unread)),
                        spannableStringBuilder.length() - t.title.length(),
                        spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else if (t.textColor == NewsItems.NewsItem.Text.TextColor.BLUE) {

                spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(textView.getContext(), R.color.b_text_unread)),
                        spannableStringBuilder.length() - t.title.length(),
                        spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {

                spannableStringBuilder.setSpan(new ForegroundColorSpan(
                        ContextCompat.getColor(textView.getContext(), item.isRead ? R.color.text_read : R.color.text_unread)),
                        spannableStringBuilder.length() - t.title.length(),
                        spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            float adjustedSize = textSize;
            // Headlines are bold (bold-italic when the run is italic), centred and 2 sp larger, so
            // the default size of 18 becomes 20 sp.
            if (item.isHeadLine) {

                if (t.italics) {
                    spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), spannableStringBuilder.length() - t.title.length(),
                            spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), spannableStringBuilder.length() - t.title.length(),
                            spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                textView.setGravity(Gravity.CENTER);
                adjustedSize += 2;
            } else {
                textView.setGravity(Gravity.CENTER_VERTICAL);
            }
            // Gravity and size apply to the whole TextView and depend only on the item and
            // preferences. Both branches must set them because views are recycled: a view last
            // used for a headline would otherwise stay centred.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adjustedSize);
        }

        textView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

        // Each bind replaces the holder's listener, so a recycled holder never reports to the
        // listener of its previous item.
        holder.setListener(new NewsAdapter.ItemViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, boolean isLongClick) {

                // The position comes from the holder at click time and can lie past the end if the
                // list shrank; such clicks are ignored.
                if(position >= visibleItems.size())
                    return;

                NewsItems.NewsItem item = visibleItems.get(position);
                // Only the first text's title is passed to the listener, along with the item's
                // URL.
                listener.onArticleOpen(item.texts.get(0).title,item.url);
                item.isRead = true;
                // Rebinding this row applies the read colour set on the line above.
                notifyItemChanged(position);
            }
        });
    }

    /**
     * Selecting the current section again does nothing, even if items changed in the meantime.
     * With shouldUpdate false the filter changes without redrawing the list.
     */
    void setSection(NewsItems.NewsItem.Section section, boolean shouldUpdate) {
        if (this.section != section) {
            this.section = section;
            this.visibleItems = filterItems();
            if (shouldUpdate) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds the filtered list but does not notify the RecyclerView itself.
     */
    void setItems(List<NewsItems.NewsItem> items) {
        this.items = items;
        this.visibleItems = filterItems();
    }

    @Override
    public int getItemCount() {
        return (visibleItems != null) ? visibleItems.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns the id each NewsItem was given when it was parsed.
        return visibleItems.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {

        // These values must match the cases handled in onCreateViewHolder.
        if (visibleItems.get(position).img != null)
            return 1;
        return 0;
    }

    /**
     * Makes the whole row clickable and forwards each click, with the row's layout position, to
     * the listener set during bind.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Not final because it is only looked up for view type 1; it stays null in text-only rows.
         */
        ImageView imageView;
        final TextView textView;
        final View divider;
        private NewsAdapter.ItemViewHolder.ItemClickListener listener;

        private ItemViewHolder(View view, int viewType) {
            super(view);
            if (viewType == 1) {
                imageView = (ImageView) view.findViewById(R.id.imgView);
            }
            textView = (TextView) view.findViewById(R.id.textView);
            divider = view.findViewById(R.id.customdivider);
            view.setOnClickListener(this);
        }

        private void setListener(NewsAdapter.ItemViewHolder.ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {

            // A plain click is the only path here, so isLongClick is always false.
            listener.onItemClick(v, getLayoutPosition(), false);
        }

        private interface ItemClickListener {
            void onItemClick(View view, int position, boolean isLongClick);
        }
    }

    /**
     * Implemented by the adapter's owner to open an article given its title and URL.
     */
    interface ArticleOpenListener {
        void onArticleOpen(String title, String url);
    }
}
