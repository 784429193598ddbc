/*
 * Adapts a list of Menu entries to item_backup rows, drawing a check icon, a bold title when
 * checked, and the description. Rows are recycled through a ViewHolder stored as the view tag. The
 * list is held by reference, so callers change a Menu and call setItems again to redraw.
 */
package com.blogspot.fentaro.formatter.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.blogspot.fentaro.formatter.R;
import com.blogspot.fentaro.formatter.model.Menu;

import java.util.List;

public final class MenuAdapter extends BaseAdapter {

    private List<Menu> items = null;
    private LayoutInflater inflater;
    private String checkedText;
    private String uncheckedText;
    private int checkedPadding;

    public MenuAdapter(final Context context, final float density) {
        super();
        if (context != null) {
            // Starts with no items, so getCount is 0 until setItems supplies a list.
            setItems(null);
            inflater = LayoutInflater.from(context);
            uncheckedText = context.getString(R.string.i_check_o);
            checkedText = context.getString(R.string.i_checked);
            // Converts 4 density-independent units to pixels; density 2.0 gives 8.
            checkedPadding = (int) (4 * density);
        }
    }

    private Menu getMenuAt(final int position) {
        // Out-of-range positions or a null list yield a blank Menu, so getView never gets null.
        return items != null && position >= 0 && position < items.size() ? items.get(position) : new Menu();
    }

    public final void setItems(final List<Menu> items) {
        // The reference is kept, not copied, so later changes to the list show after the next
        // notify.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public final Object getItem(final int position) {
        return getMenuAt(position);
    }

    @Override
    public final long getItemId(final int position) {
        // Row position serves as the id.
        return position;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        // Inflates and caches child views only for new rows; recycled rows reuse the holder from
        // their tag.
        if (v == null) {
            v = inflater.inflate(R.layout.item_backup, parent, false);
            holder = new ViewHolder();
            holder.icon = (TextView) v.findViewById(R.id.icCheck);
            holder.title = (TextView) v.findViewById(R.id.tvName);
            holder.description = (TextView) v.findViewById(R.id.tvDescription);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        final Menu menu = getMenuAt(position);
        if (menu != null) {
            holder.icon.setText(menu.isChecked() ? checkedText : uncheckedText);
            // Unchecked icons get right padding; checked ones none.
            holder.icon.setPadding(0, 0, menu.isChecked() ? 0 : checkedPadding, 0);
            holder.title.setTypeface(null, menu.isChecked() ? Typeface.BOLD : Typeface.NORMAL);
            holder.title.setText(menu.getTitle());
            holder.description.setText(menu.getDescription());
        }
        return v;
    }

    final class ViewHolder {
        TextView title;
        TextView description;
        TextView icon;
    }
}
