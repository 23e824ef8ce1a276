/*
 * Toggles the sliding drawer on each click. It reads the drawer's expanded flag directly: an
 * expanded drawer is closed, and any other state opens it.
 */
package com.elvalio.itelmobiledialer.customview;

import android.view.View;

final class DrawerClickListener implements View.OnClickListener {
    DrawerClickListener(MultiDirectionSlidingDrawer drawer) {
        this.drawer = drawer;
    }

    @Override
    public final void onClick(View view) {
        if (this.drawer.expanded) {
            this.drawer.close();
        } else {
            this.drawer.open();
        }
    }

    final MultiDirectionSlidingDrawer drawer;
}
