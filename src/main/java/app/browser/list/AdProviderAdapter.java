package app.browser.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnovio.free.R;

import java.util.List;

/**
 * ListView adapter for ad providers. It keeps the caller's list itself, so changes to that list
 * show only after notifyDataSetChanged.
 */
public class AdProviderAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public List<AdProvider> providers;

    public AdProviderAdapter(Activity context, List<AdProvider> providers) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.providers = providers;
    }

    @Override
    public int getCount() {
        return this.providers.size();
    }

    @Override
    public Object getItem(int position) {
        return this.providers.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The row index doubles as the item id, so ids follow positions, not providers.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        AdProviderViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            // Passing false for attachToRoot lets ListView add the row itself, while parent still
            // supplies the layout params.
            convertView = inflater.inflate(R.layout.adproviderlistlistviewrow, parent, false);

            //set up a ViewHolder
            holder = new AdProviderViewHolder();
            holder.idView = (TextView) convertView.findViewById(R.id.ProviderID);
            holder.nameView = (TextView) convertView.findViewById(R.id.ProviderName);
            holder.urlView = (TextView) convertView.findViewById(R.id.ProviderPrivacyPolicyUrl);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (AdProviderViewHolder) convertView.getTag();
        }

        AdProvider ap = this.providers.get(position);

        // A null entry is skipped, so a recycled row keeps the text it showed before.
        if (ap != null) {
            holder.idView.setText(ap.id);
            holder.nameView.setText(ap.name);
            holder.urlView.setText(ap.privacyUrl);
        }

        return convertView;
    }

    public static class AdProviderViewHolder {
        public TextView idView;
        public TextView nameView;
        public TextView urlView;
    }
}
