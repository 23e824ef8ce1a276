/*
 * Rotates the operator website label through the configured list, reposting the GUI's
 * websiteTicker on its handler every 3000 ms.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class OperatorWebsiteTicker implements Runnable
{

	final ITelMobileDialerGUI gui;
	int index;
	
	OperatorWebsiteTicker(ITelMobileDialerGUI instance)
	{
		gui = instance;
		index = 0;
	}
	
	@Override
	public final void run()
	{
		com.elvalio.itelmobiledialer.signalling.StunInfo stunInfo = SIPProvider.getConfig();
		// Returning before the repost below stops the cycle while the GUI is paused or the list is
		// empty.
		if(gui.paused)
			return;
		int size = stunInfo.operatorWebsite.size();
		if(size == 0)
			return;
		// The index is reset if the list has shrunk below it; with three sites the labels shown
		// run 0, 1, 2, 0.
		if(size <= index)
			index = 0;
		if(gui.operatorWebsiteView != null)
			gui.operatorWebsiteView.setText(stunInfo.operatorWebsite.get(index));
		index = (index + 1) % size;
		gui.handler.removeCallbacks(gui.websiteTicker);
		gui.handler.postDelayed(gui.websiteTicker, 3000L);
	}

}
