/*
 * When run, hides the soft keyboard from the given NumberView's window, using that view's input
 * method manager with no flags.
 */
package com.elvalio.itelmobiledialer.customview;

final class HideKeyboardTask implements Runnable {
    HideKeyboardTask(NumberView dialerView) {
        this.view = dialerView;
    }

    @Override
    public final void run() {
        this.view.inputMethodManager.hideSoftInputFromWindow(this.view.getWindowToken(), 0);
    }

    final NumberView view;
}
