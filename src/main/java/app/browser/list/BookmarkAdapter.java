/*
 * Drives a draggable bookmark list. Each row has an (id, label) pair for the drag library and a
 * BookmarkItem with the shown text, and the two are kept at matching indexes in items and
 * bookmarks. Filtering swaps both for matching subsets of allItems and allBookmarks and hands the
 * new pairs to setItemList, while resetFilter points them back at the full lists. Taps and long
 * taps go out as broadcasts carrying the row's index in allBookmarks.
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

import com.pelnovio.free.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends DragItemAdapter<Pair<Long, String>, BookmarkAdapter.BookmarkViewHolder> {

    public int layoutId;
    public int dragHandleRes;
    public boolean dragOnLongPress;
    /**
     * items and bookmarks are what the rows show now, and allItems and allBookmarks are the
     * unfiltered lists; the constructor makes each pair one list object, so until a filter runs
     * they are the same list.
     */
    public ArrayList<Pair<Long, String>> items;
    public ArrayList<Pair<Long, String>> allItems;
    public List<BookmarkItem> bookmarks;
    public List<BookmarkItem> allBookmarks;
    public boolean darkTheme;
    public Filter filter;
    public Context context;
    /**
     * Read on each bind: true shows dragLogo and false removes it from layout, so a change appears
     * only on rows bound after it.
     */
    public boolean editMode = false;

    public BookmarkAdapter(Context context, ArrayList<Pair<Long, String>> items, List<BookmarkItem> bookmarks,
                           int layoutId, int dragHandleRes, boolean dragOnLongPress, boolean darkTheme) {
        this.context = context;
        this.items = items;
        this.allItems = items;
        this.bookmarks = bookmarks;
        this.allBookmarks = bookmarks;
        this.layoutId = layoutId;
        this.dragHandleRes = dragHandleRes;
        this.dragOnLongPress = dragOnLongPress;
        this.darkTheme = darkTheme;
        // setItemList gives the pairs to DragItemAdapter as mItemList, which getUniqueItemId
        // reads.
        setItemList(items);
    }

    public Filter getFilter(){
        if(this.filter == null){
            this.filter = new BookmarkFilter();
        }

        return this.filter;
    }

    @Override
    public long getUniqueItemId(int position) {
        // The id comes from mItemList, the list last passed to setItemList; a null id becomes 0
        // because returning it as a long would unbox null and throw NullPointerException.
        Long itemId = mItemList.get(position).first;
        if(itemId == null){
            return 0;
        }
        else{
            return itemId;
        }
    }

    @Override
    public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new BookmarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Any exception, such as a position past the end of bookmarks, is printed and the row
        // keeps the values it showed before.
        try {
            BookmarkItem bookmark = this.bookmarks.get(position);

            holder.context = this.context;
            // The adapter position is saved for the click handlers, which use it to index
            // bookmarks.
            holder.position = holder.getAdapterPosition();
            if(editMode){
                holder.dragLogo.setVisibility(View.VISIBLE);
            }
            else{
                holder.dragLogo.setVisibility(View.GONE);
            }

            if(this.darkTheme){
                holder.logo.setImageResource(R.drawable.ic_launcher_dark);
                // Each drawable id is also stored as the view's tag, so the icon in use can be
                // read back from the view.
                holder.logo.setTag(R.drawable.ic_launcher_dark);
                holder.dragLogo.setImageResource(R.drawable.baseline_unfold_more_white_24);
                holder.dragLogo.setTag(R.drawable.baseline_unfold_more_white_24);
            }
            else{
                holder.logo.setImageResource(R.drawable.ic_launcher);
                holder.logo.setTag(R.drawable.ic_launcher);
                holder.dragLogo.setImageResource(R.drawable.baseline_unfold_more_black_24);
                holder.dragLogo.setTag(R.drawable.baseline_unfold_more_black_24);
            }
            holder.number.setText(bookmark.number);
            holder.name.setText(bookmark.name);
            holder.description.setText(bookmark.description);
            holder.date.setText(bookmark.date);
            holder.url.setText(bookmark.url);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Points items and bookmarks back at the full lists and clears the cached filter, so the next
     * getFilter call makes a new BookmarkFilter.
     */
    public void resetFilter(){
        this.filter = null;
        this.items = this.allItems;
        this.bookmarks = this.allBookmarks;
    }

    public class BookmarkFilter extends Filter {
        @Override
        public Filter.FilterResults performFiltering(CharSequence query) {
            Filter.FilterResults results = new Filter.FilterResults();

            if (query != null && query.length() != 0) {
                ArrayList<Pair<Long, String>> filteredItems = new ArrayList<>();
                ArrayList<BookmarkItem> filteredBookmarks = new ArrayList<>();
                // i is raised at the top of each pass, so it is the bookmark's index in
                // allBookmarks, and the pair taken from allItems at that index belongs to it.
                int i = -1;
                String lowerCaseQuery = query.toString().toLowerCase();
                // This walks allBookmarks, not the current bookmarks, so a shorter query finds
                // again what a longer one left out.
                for (final BookmarkItem bookmark : BookmarkAdapter.this.allBookmarks) {
                    i++;
                    // Matching ignores case on both sides: the query "NEWS" keeps a bookmark named
                    // "Daily news" even when its description and url don't contain it.
                    if (bookmark.name.toLowerCase().contains(lowerCaseQuery) ||
                            bookmark.description.toLowerCase().contains(lowerCaseQuery) ||
                            bookmark.url.toLowerCase().contains(lowerCaseQuery)) {
                        filteredItems.add(BookmarkAdapter.this.allItems.get(i));
                        filteredBookmarks.add(bookmark);
                    }
                }

                // These fields are set here, on the filter's worker thread, before publishResults
                // reads items.
                BookmarkAdapter.this.items = filteredItems;
                BookmarkAdapter.this.bookmarks = filteredBookmarks;

                results.values = filteredBookmarks;
                results.count = filteredBookmarks.size();
            } else {
                // A null or empty query restores the full lists themselves, not copies.
                BookmarkAdapter.this.items = BookmarkAdapter.this.allItems;
                List<BookmarkItem> filteredBookmarks = BookmarkAdapter.this.allBookmarks;
                BookmarkAdapter.this.bookmarks = filteredBookmarks;
                results.values = filteredBookmarks;
                results.count = filteredBookmarks.size();
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // results is not read; the items set in performFiltering go to the drag library, and
            // rows rebind from the bookmarks set alongside them.
            setItemList(items);
            notifyDataSetChanged();
        }
    }

    public class BookmarkViewHolder extends DragItemAdapter.ViewHolder {
        public int position = 0;
        public TextView number;
        public TextView name;
        public TextView description;
        public TextView date;
        public ImageView logo;
        public ImageView dragLogo;
        public TextView url;
        public Context context;

        public BookmarkViewHolder(final View itemView) {
            super(itemView, dragHandleRes, dragOnLongPress);
            this.logo = (ImageView) itemView.findViewById(R.id.BookmarkLogo);
            this.dragLogo = (ImageView) itemView.findViewById(R.id.DragLogo);
            this.number = (TextView) itemView.findViewById(R.id.BookmarkNo);
            this.name = (TextView) itemView.findViewById(R.id.BookmarkName);
            this.description = (TextView) itemView.findViewById(R.id.Description);
            this.date = (TextView) itemView.findViewById(R.id.BookmarkDate);
            this.url = (TextView) itemView.findViewById(R.id.WebUrl);
        }

        @Override
        public void onItemClicked(View view) {
            // The size check skips a position that no longer exists in bookmarks, and indexOf maps
            // the row to its place in allBookmarks: with a filter showing 2 of 5 bookmarks,
            // tapping row 1 whose bookmark is fifth overall sends position 4.
            if(this.position < bookmarks.size()){
                int selectedPosition = allBookmarks.indexOf(bookmarks.get(position));
                if(selectedPosition > -1){
                    Intent intent = new Intent();
                    // Clicks and long clicks share this action and are told apart by the onItem
                    // extra.
                    intent.setAction(context.getPackageName() + ".receiver.Bookmark");
                    intent.putExtra("onItem", "Clicked");
                    intent.putExtra("position", selectedPosition);
                    context.sendBroadcast(intent);
                }
            }
        }

        @Override
        public boolean onItemLongClicked(View view) {
            if(this.position < bookmarks.size()){
                int selectedPosition = allBookmarks.indexOf(bookmarks.get(position));
                if(selectedPosition > -1){
                    Intent intent = new Intent();
                    intent.setAction(context.getPackageName() + ".receiver.Bookmark");
                    intent.putExtra("onItem", "LongClicked");
                    intent.putExtra("position", selectedPosition);
                    context.sendBroadcast(intent);
                }
            }

            // Returning true reports the long click as handled.
            return true;
        }
    }
}
