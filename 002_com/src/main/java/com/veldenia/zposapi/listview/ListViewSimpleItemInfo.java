/*
 * Holds one list row's icon resource id and text for ListViewSimpleAdapter; NO_ICON makes the
 * adapter hide the icon. Because equals is not overridden, the adapter's replace-on-add matches
 * only the same instance.
 */
package com.veldenia.zposapi.listview;

import androidx.annotation.DrawableRes;

public class ListViewSimpleItemInfo {
    static final int NO_ICON = -1;

    private int mIconId = NO_ICON;
    private String mItemText = "";

    public ListViewSimpleItemInfo(int iconId, String itemText) {
        this.setIconId(iconId);
        this.setItemText(itemText);
    }

    private void setIconId(@DrawableRes int iconId) {
        this.mIconId = iconId;
    }

    public void setItemText(String itemText) {
        this.mItemText = itemText;
    }

    int getIconId() {
        return mIconId;
    }

    public String getItemText() {
        return mItemText;
    }
}
