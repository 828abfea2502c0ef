/*
 * Button handler for a contact dialog that dismisses the dialog and then closes the given swiped
 * row, so the row returns to its resting position.
 */
package com.raltalix.digivents.activities;

import android.content.DialogInterface;

import com.daimajia.swipe.SwipeLayout;

class CloseSwipeListener implements DialogInterface.OnClickListener {

    final NewNetworkingActivity.MyContactListAdapter adapter;

    final SwipeLayout swipeView;

    CloseSwipeListener(NewNetworkingActivity.MyContactListAdapter adapter, SwipeLayout swipeView) {
        this.adapter = adapter;
        this.swipeView = swipeView;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        swipeView.close();
    }
}
