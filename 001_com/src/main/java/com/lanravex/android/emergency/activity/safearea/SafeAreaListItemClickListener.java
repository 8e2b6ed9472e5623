/*
 * Handles a tap on one row of the safe-area list. While the adapter's delete layout is visible,
 * the tap is passed to the row's delete box instead. In TYPE_MY mode a toast refuses the change.
 * Otherwise a three-entry menu opens, handled by SafeAreaListItemMenuListener, which reads
 * adapter, item and position from this listener.
 */
package com.lanravex.android.emergency.activity.safearea;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.lanravex.android.emergency.vo.SafeAreaListItemVo;

import app.config.StringRes;

import app.util.DialogUtils;

class SafeAreaListItemClickListener implements View.OnClickListener {
   final SafeAreaListActivity.ItemViewHolder holder;
   final int position;
   final SafeAreaListItemVo item;
   final SafeAreaListActivity.SafeAreaAdapter adapter;

   SafeAreaListItemClickListener(SafeAreaListActivity.SafeAreaAdapter adapter, SafeAreaListActivity.ItemViewHolder holder, SafeAreaListItemVo item, int position) {
      this.adapter = adapter;
      this.holder = holder;
      this.item = item;
      this.position = position;
   }

   @Override
   public void onClick(View v) {
      if (SafeAreaListActivity.SafeAreaAdapter.showDeleteLayoutOf(adapter) == View.VISIBLE) {
         holder.item_delete_box.performClick();
         return;
      }

      if (SafeAreaListActivity.getStartType(adapter.activity) == SafeAreaMapActivity.StartType.TYPE_MY) {
         DialogUtils.showToast(SafeAreaListActivity.getActivity(adapter.activity), adapter.activity.getString(StringRes.safe_area_list_not_change_type_my));
         return;
      }

      // Entry order must match the indexes in the menu handler: 0 rename, 1 change radius, 2
      // delete.
      String[] items = {adapter.activity.getString(StringRes.safe_area_list_menu_name_change), adapter.activity.getString(StringRes.safe_area_list_menu_radius_change), adapter.activity.getString(StringRes.safe_area_list_menu_delete)};

      new AlertDialog
              .Builder(SafeAreaListActivity.SafeAreaAdapter.activityOf(adapter))
              .setItems(items, new SafeAreaListItemMenuListener(this))
              .create()
              .show();
   }
}
