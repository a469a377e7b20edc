package com.veldenia.zposapi.listview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldenia.zposapi.R;
import com.veldenia.zposlogerapi.ZLog;

import java.util.LinkedList;
import java.util.List;

/**
 * ListViewAdapter for one icon and text in each item
 */
public class ListViewSimpleAdapter extends BaseAdapter {

    public static final String TAG = "zPOS-api.lib";

    /**
     * An Activity is needed to get the layout inflater.
     */
    private Activity mContext;
    private LinkedList<ListViewSimpleItemInfo> mItemsInfoList = new LinkedList<>();

    public ListViewSimpleAdapter(Activity ctx) {
        mContext = ctx;
    }

    @Override
    public int getCount() {
        // Count always matches the backing list, so addItem, addReplaceItem and clearItems must be
        // followed by notifyDataSetChanged to keep the list view in step.
        return mItemsInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemsInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable after items are added or removed.
        return position;
    }

    @SuppressLint("ViewHolder")
    // suppress no proper ViewHolder usage warning
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Возвращаем нужное представление элемента списка
        // need get items view from list of ListViewSimpleItemInfo
        View v = convertView;
        LayoutInflater inflater;
        if (v == null) {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent ignores the item layout's root layout parameters.
            v = inflater.inflate(R.layout.zposapi_listview_simpleitem, null);
        }

        ListViewSimpleItemInfo sif = mItemsInfoList.get(position);

        // Get Icon
        int iconId = sif.getIconId();
        ImageView iconView = v.findViewById(R.id.zposapi_itemIcon);
        if (iconView != null) {
            // A recycled view hidden here is made visible again when it is reused for an item
            // that has an icon.
            if (iconId == ListViewSimpleItemInfo.NO_ICON) {
                ZLog.add(TAG, "No icon to set");
                iconView.setVisibility(View.INVISIBLE);
            } else {
                iconView.setImageResource(iconId);
                iconView.setVisibility(View.VISIBLE);
            }
        } else
            ZLog.add(TAG, "iconView not found");

        // Get text
        String itemText = sif.getItemText();
        TextView textView = v.findViewById(R.id.zposapi_itemText);
        if (textView != null) {
            // With null text a recycled view keeps the previous item's text.
            if (itemText == null) {
                ZLog.add(TAG, "No item's text to set");
            } else {
                textView.setText(sif.getItemText());
            }
        } else
            ZLog.add(TAG, "itemText not found");


        return v;
    }

    /**
     * Append a new line represented with object
     * If such an object already exists then replace it with a new one
     *
     * @param lviSI The item to append
     * @return (@true) if added as new, (@false) if element(object) is exists and overwritten
     */
    public boolean addItem(ListViewSimpleItemInfo lviSI) {

        // Duplicate detection uses equals; ListViewSimpleItemInfo does not override it, so only
        // the same instance counts as a match.
        int itemIndex = mItemsInfoList.indexOf(lviSI);
        if (itemIndex > -1) {
            // Item with such an object data is already exists, replace it
            mItemsInfoList.set(itemIndex, lviSI); // Replace with new
            return false;
        } else {
            mItemsInfoList.add(lviSI); // Add new line
            return true;
        }

    }

    /**
     * Place new line represented with fields from the lviSI
     * If such an object already exists then replace it with a new one
     *
     * @param lviSI The item to append
     */
    public void addReplaceItem(ListViewSimpleItemInfo lviSI) {

        int position = mItemsInfoList.indexOf(lviSI);
        if (position < 0) {
            mItemsInfoList.add(lviSI);
        } else {
            mItemsInfoList.set(position, lviSI);
        }
    }

    /**
     * Replace all existing items with the specified collection.
     */
    public boolean addAll(List<ListViewSimpleItemInfo> lviSIs) {
        // Clears first, so an empty list leaves the adapter empty; a null list throws after
        // clearing.
        mItemsInfoList.clear();
        boolean b= mItemsInfoList.addAll(lviSIs);
        notifyDataSetChanged();
        return b;
    }

    /**
     * Clear all existing items data
     */
    public void clearItems() {
        // No notifyDataSetChanged here; the caller has to refresh the view.
        mItemsInfoList.clear();
    }
}
