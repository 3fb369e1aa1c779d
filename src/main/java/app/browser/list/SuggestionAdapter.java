/*
 * Shows search suggestion words in a ListView, one TextView per row. getView reuses rows through a
 * SuggestionHolder stored as the view's tag. It reads each word straight from the list given to
 * the constructor, so changes to that list appear once the adapter is notified.
 */
package app.browser.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnovio.free.R;

import java.util.List;

public class SuggestionAdapter extends BaseAdapter {
    public List<SuggestionItem> suggestions;
    public LayoutInflater inflater;

    public SuggestionAdapter(Activity activity, List<SuggestionItem> suggestions) {
        this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        this.suggestions = suggestions;
    }

    public int getCount() {
        return this.suggestions.size();
    }

    public Object getItem(int position) {
        return this.suggestions.get(position);
    }

    /**
     * Ids are list positions.
     */
    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        SuggestionHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.searchsuggestionlistlistviewrow, parent, false);
            holder = new SuggestionHolder();
            holder.wordView = (TextView) convertView.findViewById(R.id.SuggestedWord);
            convertView.setTag(holder);
        } else {
            holder = (SuggestionHolder) convertView.getTag();
        }
        SuggestionItem item = this.suggestions.get(position);
        // A null entry leaves the old word of a reused row in place.
        if (item != null) {
            holder.wordView.setText(item.word);
        }
        return convertView;
    }


    public static class SuggestionHolder {
        public TextView wordView;

        public SuggestionHolder() {
        }
    }
}
