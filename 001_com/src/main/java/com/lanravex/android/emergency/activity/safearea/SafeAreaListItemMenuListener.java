/*
 * Carries out the entry picked from a safe-area row's menu, using the adapter, item and position
 * held by the click listener that opened it.
 */
package com.lanravex.android.emergency.activity.safearea;

import android.content.DialogInterface;

class SafeAreaListItemMenuListener implements DialogInterface.OnClickListener {
   final SafeAreaListItemClickListener clickListener;

   SafeAreaListItemMenuListener(SafeAreaListItemClickListener clickListener) {
      this.clickListener = clickListener;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // which is the index into the menu's items array.
      switch (which) {
         case 0:
            SafeAreaListActivity.SafeAreaAdapter.openEditDialog(clickListener.adapter, clickListener.item, clickListener.position);
            break;
         case 1:
            SafeAreaListActivity.getActivity(clickListener.adapter.activity).sendResizeData(clickListener.item, clickListener.position);
            break;
         case 2:
            // Only when the adapter reports the row removed is the item put in the delete map
            // under its area id and the delete check run; otherwise nothing else happens.
            if (clickListener.adapter.removeItem(clickListener.position)) {
               clickListener.adapter.activity.log.debug(">>>>>>>>>>>>>>>> postion " + this.clickListener.position + ", " + clickListener.item.getAreaID() + ", " + clickListener.adapter.mList.size());
               SafeAreaListActivity.getDelHashMap(clickListener.adapter.activity).put(clickListener.item.getAreaID(), clickListener.item);
               SafeAreaListActivity.runDeleteCheckList(clickListener.adapter.activity);
            }
            break;
      }
   }
}
