/*
 * Feeds the main ListView from three lists: a fixed set of separators and buttons in items, the
 * saved computers and the discovered computers. getItem maps each row position onto one of these
 * lists. Saved computers appear under the first separator, discovered ones after the
 * found-computers separator, and the remaining buttons at the end. Saved entries are loaded, and
 * written back through SavedComputersJSONSerializer when they are added, deleted or re-sorted;
 * discovered entries exist only in memory. Most methods that change visible rows end with
 * updateView, which calls notifyDataSetChanged.
 */
package com.garvenor.android.vlcremote_us.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvenor.android.vlcremote_us.Models.ComputerEntry;
import com.garvenor.android.vlcremote_us.Models.ListItem;
import com.garvenor.android.vlcremote_us.Models.ListItem.ListItemType;
import com.garvenor.android.vlcremote_us.R;
import com.garvenor.android.vlcremote_us.Serializers.SavedComputersJSONSerializer;

import java.util.ArrayList;
import java.util.Collections;

import timber.log.Timber;

public class MainListAdapter extends BaseAdapter {

    /**
     * Sorted by the constructor and by updateSavedPCs; addSavedComputer appends without sorting.
     */
    public ArrayList<ListItem> savedPCItems;
    public ArrayList<ListItem> discoveredPCItems;
    /**
     * Holds the nine fixed rows, whose order getItem depends on.
     */
    public ArrayList<ListItem> items;
    private final Context context;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    /**
     * Two view types, so the ListView recycles separator rows and item rows separately.
     */
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    private final SavedComputersJSONSerializer serializer;

    public MainListAdapter(Context c) {
        context = c;

        // Add the constant items of the list
        items = new ArrayList<>();
        // Must run before getCount or getItem is used, since both read items.
        addConstantItems();

        // Prepare for the discovered device to be added to the discoveredPCItems later, on in sorted list
        discoveredPCItems = new ArrayList<>();

        // Created before loadSavedPCs, which reads through it.
        serializer = new SavedComputersJSONSerializer(context);

        loadSavedPCs();

        // Sort them
        Collections.sort(savedPCItems);

        // Runs only after all three lists exist, since getCount reads every one of them.
        updateView();
    }

    private void addConstantItems() {

        // The order here matters to getItem. Index 0 comes before the saved computers, indexes 1
        // to 3 come before the discovered computers, and indexes 4 to 8 come after them.
        addItem(new ListItem(ListItem.ListItemType.SEPARATOR, context.getString(R.string.saved_computers), 0));
        addItem(new ListItem(ListItem.ListItemType.BUTTON_ADD, context.getString(R.string.add_computer), R.drawable.add_computer));
        addItem(new ListItem(ListItem.ListItemType.BUTTON_INSTRUCTIONS, context.getString(R.string.setup_instructions), 0));
        addItem(new ListItem(ListItem.ListItemType.SEPARATOR, context.getString(R.string.found_computers), 0));

        addItem(new ListItem(ListItem.ListItemType.BUTTON_CANTSEE, context.getString(R.string.cantsee), R.drawable.computer_help));
        addItem(new ListItem(ListItem.ListItemType.SEPARATOR, context.getString(R.string.more), 0));
        addItem(new ListItem(ListItem.ListItemType.BUTTON_SETTINGS, context.getString(R.string.settings), 0));
        addItem(new ListItem(ListItem.ListItemType.BUTTON_NEWS, context.getString(R.string.hobby_news), 0));
        addItem(new ListItem(ListItem.ListItemType.BUTTON_HELP, context.getString(R.string.help), 0));

        Timber.d("Adding item: " + this + " " + items.get(0) + " " + items.get(0).text);
    }

    private void addItem(final ListItem item) {
        items.add(item);
    }

    private void loadSavedPCs() {
        // Load the saved PCs
        ArrayList<ComputerEntry> savedPCs = new ArrayList<>();
        // If loading throws, the saved list starts empty and construction goes on.
        try {
            savedPCs = serializer.loadSavedComputers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        savedPCItems = new ArrayList<>();

        // Now add them onto the saved PC row
        for (ComputerEntry computerData : savedPCs) {
            // The boolean is true for saved entries here and false for discovered ones in
            // addFoundComputer.
            savedPCItems.add(new ListItem(computerData, true));
        }

    }

    public void addFoundComputer(ComputerEntry computerEntry) {

        // Don't add to the list, if the PC is already in the list of discovered PCs
        if (!isDiscovered(computerEntry)) {
            // The list is sorted again after each insert, so it is in sorted order whenever the
            // view refreshes.
            discoveredPCItems.add(new ListItem(computerEntry, false));
            Collections.sort(discoveredPCItems);
            updateView();
        }
    }

    public void addSavedComputer(ComputerEntry computerEntry) {
        if(!isSaved(computerEntry)){
            savedPCItems.add(new ListItem(computerEntry, true));
            updateView();
        }

        try {
            // The saved list is written out even when the entry was already present, and any write
            // error is ignored.
            serializer.saveComputers(savedPCItems);
        } catch (Exception e) {

        }
    }

    public ArrayList<ListItem> allPCItems() {
        // Saved entries come first, then discovered ones, each in its current order.
        ArrayList<ListItem> allPCs = new ArrayList<>();
        allPCs.addAll(savedPCItems);
        allPCs.addAll(discoveredPCItems);
        return allPCs;
    }

    public void deleteSaved(ComputerEntry computerEntry) {
        int index = -1;
        for (int i = 0; i < savedPCItems.size(); i++) {
            // The loop has no break, so if several entries match, the last matching index is
            // removed.
            if (savedPCItems.get(i).pc.equals(computerEntry))
                index = i;
        }

        // Nothing matched, so nothing is removed or saved.
        if (index == -1)
            return;

        savedPCItems.remove(index);
        try {
            serializer.saveComputers(savedPCItems);
        } catch (Exception e) {

        }
        updateView();
    }

    // <editor-fold defaultstate="collapsed" desc="BaseAdapter replacements">

    static class ViewHolder {
        /**
         * Holds the row views, looked up once per inflated row; subText is null for separators.
         */
        TextView text;
        TextView subText;
        ImageView iconView;
        ImageView actionView;

    }

    @Override
    public int getCount() {
        // The row count is the nine fixed items plus every saved and discovered computer.
        return items.size() + discoveredPCItems.size() + savedPCItems.size();
    }

    @Override
    public ListItem getItem(int position) {


        // Example with 2 saved and 1 discovered computer, 12 rows in all. Position 0 is the saved
        // separator, and 1 and 2 are saved[0] and saved[1]. Positions 3 to 5 map to items[1] to
        // items[3] (add, instructions, found separator), because position minus 3 is under 3.
        // Position 6 is discovered[0], since 6 - 4 - 2 = 0. Positions 7 to 11 map to items[4] to
        // items[8] by subtracting 3. With no saved computers the second branch is skipped and
        // position 1 maps to items[1].
        if (position < 1)
            return items.get(position);
        else if (savedPCItems.size() > 0 && (position - 1) < savedPCItems.size())
            return savedPCItems.get(position - 1);
        else if (position - savedPCItems.size() - 1 < 3)
            return items.get(position - savedPCItems.size());
        else if (discoveredPCItems.size() > 0 && (position - 4) - savedPCItems.size() < discoveredPCItems.size())
            return discoveredPCItems.get((position - 4) - savedPCItems.size());
        else
            return items.get(position - savedPCItems.size() - discoveredPCItems.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position).type == ListItem.ListItemType.SEPARATOR)
            return TYPE_SEPARATOR;
        else
            return TYPE_ITEM;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflate the layout for this row
        LayoutInflater inflater = LayoutInflater.from(context);

        // The record's type decides the view type, so a recycled view always has the matching
        // layout.
        ListItem record = getItem(position);
        int type = getItemViewType(position);

        if (convertView == null) {

            holder = new ViewHolder();

            switch (type) {
                case TYPE_ITEM:
                    // Inflated with a null parent, which the InflateParams suppression above
                    // covers.
                    convertView = inflater.inflate(R.layout.main_list_item, null);
                    holder.text = convertView.findViewById(R.id.text);
                    holder.subText = convertView.findViewById(R.id.subText);
                    holder.iconView = convertView.findViewById(R.id.icon);
                    holder.actionView = convertView.findViewById(R.id.OtherAction);
                    convertView.setTag(holder);
                    break;
                case TYPE_SEPARATOR:
                    convertView = inflater.inflate(R.layout.main_list_seperator, null);
                    holder.subText = null;
                    holder.text = convertView.findViewById(R.id.text);
                    holder.iconView = convertView.findViewById(R.id.icon);
                    holder.actionView = convertView.findViewById(R.id.OtherAction);
                    convertView.setTag(holder);
                    break;
            }
        } else {
            // A recycled view already carries a holder of its own type, because getViewTypeCount
            // reports both types.
            holder = (ViewHolder) convertView.getTag();
        }

        // Only these types show icons; every other row has its icon and action images cleared.
        boolean typeShowsIcon = (
                record.type == ListItemType.BUTTON_ADD
                || record.type == ListItemType.COMPUTER
                || record.type == ListItemType.BUTTON_CANTSEE
        );

        Timber.d("Displaying item: " + this + " " + record + " " + record.text);
        holder.text.setText(record.text);
        if (holder.subText != null)
            holder.subText.setVisibility(View.GONE);

        // Selectively show the icon and the "more" arrow
        if (typeShowsIcon) {

            // The action image is cleared first so a recycled row does not show a stale arrow.
            holder.actionView.setImageResource(0);
            holder.iconView.setImageResource(0);
            holder.iconView.setImageResource(record.icon);
            holder.text.setTextColor(context.getResources().getColor(R.color.solid_lt_gray));

            // For computers, the record icon is replaced with one picked from the state flags in
            // this order. notVLC comes first. Then vlcAvailable, which checks wrongPassword,
            // noPassword and oldVersion before falling back to the plain computer icon. Otherwise
            // the gray icon is used.
            if (record.type == ListItemType.COMPUTER) {

                int iconId = 0;
                int actionId = 0;

                if (record.notVLC) {
                    holder.text.setTextColor(context.getResources().getColor(R.color.solid_lt_gray));
                    holder.subText.setVisibility(View.VISIBLE);
                    holder.subText.setText(context.getResources().getText(R.string.something_is_there));
                    iconId = R.drawable.computer_unknown;
                } else if (record.vlcAvailable) {

                    holder.text.setTextColor(context.getResources().getColor(R.color.orange));
                    if (record.wrongPassword) {
                        holder.subText.setVisibility(View.VISIBLE);
                        holder.subText.setText("");
                        iconId = R.drawable.computer_locked;
                    } else if (record.noPassword) {
                        holder.subText.setVisibility(View.VISIBLE);
                        holder.subText.setText(context.getResources().getText(R.string.please_run_setup_helper));
                        iconId = R.drawable.computer_forbidden;
                    } else if (record.oldVersion) {
                        holder.subText.setVisibility(View.VISIBLE);
                        holder.subText.setText(context.getResources().getText(R.string.please_upgrade_vlc));
                        iconId = R.drawable.computer_unknown;
                    } else {
                        holder.subText.setVisibility(View.GONE);
                        iconId = R.drawable.computer;
                    }

                    // Only entries with vlcAvailable set get the right arrow; the other cases
                    // leave the action image cleared.
                    actionId = R.drawable.arrow_right_selected;
                } else {
                    holder.text.setTextColor(context.getResources().getColor(R.color.solid_lt_gray));
                    iconId = R.drawable.computer_gray;
                }

                holder.iconView.setImageResource(iconId);
                if (actionId != 0)
                    holder.actionView.setImageResource(actionId);
            }

        } else {
            // findViewById returns null when a layout lacks the id, so both views are checked
            // before use.
            if (holder.iconView != null)
                holder.iconView.setImageResource(0);
            if (holder.actionView != null)
                holder.actionView.setImageResource(0);
            holder.text.setTextColor(context.getResources().getColor(R.color.solid_lt_gray));
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns.
        return TYPE_MAX_COUNT;
    }

    // </editor-fold>

    public boolean isDiscovered(ComputerEntry computerEntry) {
        boolean foundPC = false;
        // Compares with ComputerEntry.equals and scans the whole list.
        for (ListItem entry : discoveredPCItems)
            if (entry.pc.equals(computerEntry))
                foundPC = true;
        return foundPC;
    }

    public boolean isSaved(ComputerEntry computerEntry) {
        boolean savedPC = false;
        for (ListItem entry : savedPCItems)
            if (entry.pc.equals(computerEntry))
                savedPC = true;
        return savedPC;
    }

    public void removeDiscoveredPC(ComputerEntry toRemove) {

        ListItem found = null;
        // If several entries match, the last one is removed; unlike the other mutators, this
        // method does not call updateView.
        for (ListItem entry : discoveredPCItems)
            if (entry.pc.equals(toRemove))
                found = entry;

        if (found != null)
            discoveredPCItems.remove(found);
    }

    public void resetDiscoveredPCs() {
        // Only discovered computers are dropped; saved computers and fixed rows stay.
        discoveredPCItems.clear();
        updateView();
    }

    public void updateDiscoveredPCs() {
        Collections.sort(discoveredPCItems);

        // Update the list items that are displayed with changed settings, e.g. name
        for (ListItem mli : discoveredPCItems) {
            // Refreshes each row label from the entry's current name, so a changed name shows up.
            mli.text = mli.pc.getName();
        }

        updateView();
    }

    public void updateSavedPCs() {

        Collections.sort(savedPCItems);

        try {
            // Sorting happens before saving, so the stored list keeps the sorted order; write
            // errors are ignored.
            serializer.saveComputers(savedPCItems);
        } catch (Exception e) {
        }

        updateView();
    }

    public void updateView() {
        notifyDataSetChanged();
    }
}
