/*
 * Shows WebHistoryItem rows in a drag-and-drop list with a text search. Pair entries give
 * DragItemAdapter its row ids, and the WebHistoryItem objects supply the row text. Each of these
 * lists has an unfiltered copy kept in the same order, so index i refers to the same row in both.
 * Filtering rebuilds the working pair together and hands the Pair list to setItemList. Clicks and
 * long clicks are broadcast with the row's index in the unfiltered item list.
 */
package app.browser.list;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnovio.free.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the raw DragItemAdapter type, so entries of mItemList are cast to Pair when read.
 */
public class WebHistoryAdapter extends DragItemAdapter {
    /**
     * Working Pair list; the first value of each entry is that row's id. The filter swaps it and
     * resetFilter restores it.
     */
    public ArrayList<Pair<Long, String>> itemList;
    /**
     * Unfiltered Pair list. It must line up index for index with originalItems, because the filter
     * copies entries from both at the same index.
     */
    public ArrayList<Pair<Long, String>> originalItemList;
    public List<WebHistoryItem> items;
    /**
     * Unfiltered items; the position extra in click broadcasts is an index into this list.
     */
    public List<WebHistoryItem> originalItems;
    public int layoutId;
    public boolean dragOnLongPress;
    public int grabHandleId;
    public Context context;
    public boolean isDarkTheme;
    /**
     * Controls whether a bound row shows its drag handle. It is applied only during binding, so a
     * change reaches rows on screen only when they are bound again.
     */
    public boolean showActions = false;
    /**
     * Built by getFilter on first request and set to null by resetFilter.
     */
    public Filter filter;

    /**
     * The working and unfiltered fields begin as the same two references. setItemList registers
     * the Pair list with DragItemAdapter, which reads it back as mItemList.
     */
    public WebHistoryAdapter(Context context, ArrayList<Pair<Long, String>> list, List<WebHistoryItem> items, int layoutId, int grabHandleId, boolean dragOnLongPress, boolean isDarkTheme) {
        this.context = context;
        this.itemList = list;
        this.originalItemList = list;
        this.items = items;
        this.originalItems = items;
        this.layoutId = layoutId;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        this.isDarkTheme = isDarkTheme;
        setItemList(list);
    }

    /**
     * Later calls return the same instance until resetFilter clears it.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new WebHistoryFilter();
        }
        return filter;
    }

    /**
     * The id comes from mItemList, the list last registered through setItemList, not from items. A
     * null first value maps to 0, so rows with null ids share id 0.
     */
    @Override
    public long getUniqueItemId(int position) {
        Long id = ((Pair<Long, String>) mItemList.get(position)).first;
        if (id == null) {
            return 0;
        }
        return id;
    }

    /**
     * This override and the next one cast the holder and delegate to the typed overload. A holder
     * of any other type throws ClassCastException.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        WebHistoryHolder vh = (WebHistoryHolder) holder;
        onBindViewHolder(vh, position);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WebHistoryHolder vh = (WebHistoryHolder) holder;
        onBindViewHolder(vh, position);
    }

    public void onBindViewHolder(@NonNull WebHistoryHolder holder, int position) {
        // Lets DragItemAdapter bind the row before the views are filled with item data.
        super.onBindViewHolder(holder, position);
        // Exceptions, for instance from a position outside items, are printed, and the row keeps
        // the text it had before.
        try {
            WebHistoryItem item = this.items.get(position);
            holder.context = this.context;
            // Saved for onItemClicked and onItemLongClicked, which use it to index items.
            holder.position = holder.getAdapterPosition();
            if (this.showActions) {
                holder.dragLogoView.setVisibility(View.VISIBLE);
            } else {
                holder.dragLogoView.setVisibility(View.GONE);
            }
            // The tags record the drawable each image view now shows, for the current theme.
            if (this.isDarkTheme) {
                holder.logoView.setImageResource(R.drawable.ic_launcher_dark);
                holder.logoView.setTag(R.drawable.ic_launcher_dark);
                holder.dragLogoView.setImageResource(R.drawable.baseline_unfold_more_white_24);
                holder.dragLogoView.setTag(R.drawable.baseline_unfold_more_white_24);
            } else {
                holder.logoView.setImageResource(R.drawable.ic_launcher);
                holder.logoView.setTag(R.drawable.ic_launcher);
                holder.dragLogoView.setImageResource(R.drawable.baseline_unfold_more_black_24);
                holder.dragLogoView.setTag(R.drawable.baseline_unfold_more_black_24);
            }
            // Each field goes into the view of the same name.
            holder.numberView.setText(item.number);
            holder.nameView.setText(item.name);
            holder.descriptionView.setText(item.description);
            holder.dateView.setText(item.date);
            holder.urlView.setText(item.url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are inflated from layoutId, which must contain every view id WebHistoryHolder looks
        // up.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new WebHistoryHolder(view);
    }

    /**
     * Puts the unfiltered lists back and drops the filter. Neither setItemList nor
     * notifyDataSetChanged is called here, so mItemList and the visible rows keep their previous
     * contents until they are refreshed elsewhere.
     */
    public void resetFilter() {
        this.filter = null;
        itemList = originalItemList;
        items = originalItems;
    }

    public class WebHistoryFilter extends Filter {

        public WebHistoryFilter() {
        }

        /**
         * Android's Filter calls this on a worker thread. A non-empty query is lowercased and kept
         * if it is a substring of name, description or url, so all three must be non-null or
         * toLowerCase throws. Example: the query NEWS over urls a.com/news and b.com/shop keeps
         * the first item and the Pair at index 0. A null or empty query returns the unfiltered
         * lists.
         */
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                ArrayList<Pair<Long, String>> filteredItemList = new ArrayList<>();
                ArrayList<WebHistoryItem> filteredItems = new ArrayList<>();
                String string = constraint.toString().toLowerCase();
                // Begins at -1 so the increment at the top of each pass yields the current item's
                // index.
                int count = -1;
                // Keep the drag list entries aligned with the matching items. The whole list is
                // searched, so a shorter query finds again what a longer one left out.
                for (WebHistoryItem item : originalItems) {
                    count++;
                    if (item.name.toLowerCase().contains(string) ||
                            item.description.toLowerCase().contains(string) ||
                            item.url.toLowerCase().contains(string)) {
                        filteredItemList.add(originalItemList.get(count));
                        filteredItems.add(item);
                    }
                }
                // The working lists are assigned here; publishResults later reads itemList from
                // this field.
                itemList = filteredItemList;
                items = filteredItems;
                results.values = filteredItems;
                results.count = filteredItems.size();
            } else {
                itemList = originalItemList;
                items = originalItems;
                results.values = originalItems;
                results.count = originalItems.size();
            }
            return results;
        }

        public void publishResults(CharSequence constraint, FilterResults results) {
            // results goes unused. The Pair list set by performFiltering is passed to the drag
            // adapter, and every row is bound again.
            setItemList(itemList);
            notifyDataSetChanged();
        }
    }

    /**
     * Row holder; the grab handle id and long-press mode are taken from the enclosing adapter.
     */
    public class WebHistoryHolder extends DragItemAdapter.ViewHolder {
        public ImageView dragLogoView;
        public ImageView logoView;
        public TextView dateView;
        public TextView nameView;
        public TextView descriptionView;
        public TextView numberView;
        public TextView urlView;
        public Context context;
        /**
         * Adapter position captured at bind time; 0 before the first bind.
         */
        public int position = 0;

        public WebHistoryHolder(View itemView) {
            super(itemView, grabHandleId, dragOnLongPress);
            this.logoView = (ImageView) itemView.findViewById(R.id.WebHistoryLogo);
            this.dragLogoView = (ImageView) itemView.findViewById(R.id.DragLogo);
            this.numberView = (TextView) itemView.findViewById(R.id.WebHistoryNo);
            this.nameView = (TextView) itemView.findViewById(R.id.WebHistoryName);
            this.descriptionView = (TextView) itemView.findViewById(R.id.Description);
            this.dateView = (TextView) itemView.findViewById(R.id.WebHistoryDate);
            this.urlView = (TextView) itemView.findViewById(R.id.WebUrl);
        }

        /**
         * Returns true to mark the long click as handled. Example: if the originals [A, B, C] are
         * filtered to [C], a long click on row 0 broadcasts position 2. Nothing is sent when the
         * position is out of range.
         */
        public boolean onItemLongClicked(View view) {
            if (this.position < items.size()) {
                // Report the index in the unfiltered list
                int pos = originalItems.indexOf(items.get(position));
                if (pos > -1) {
                    Intent intent = new Intent();
                    // The action is the package name plus a fixed suffix; the onItem extra tells a
                    // click from a long click.
                    intent.setAction(context.getPackageName() + ".receiver.WebHistory");
                    intent.putExtra("onItem", "LongClicked");
                    intent.putExtra("position", pos);
                    context.sendBroadcast(intent);
                }
            }
            return true;
        }

        /**
         * Performs the same lookup and broadcast as the long-click handler, with onItem set to
         * Clicked.
         */
        public void onItemClicked(View view) {
            if (this.position < items.size()) {
                // Report the index in the unfiltered list
                int pos = originalItems.indexOf(items.get(position));
                if (pos > -1) {
                    Intent intent = new Intent();
                    intent.setAction(context.getPackageName() + ".receiver.WebHistory");
                    intent.putExtra("onItem", "Clicked");
                    intent.putExtra("position", pos);
                    context.sendBroadcast(intent);
                }
            }
        }
    }
}
