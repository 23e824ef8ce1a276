/*
 * Logs out of the top-up server when a connection is open, then disconnects either way; the logout
 * carries the MD5 hex of challenge, user name and password joined in that order, and any exception
 * is printed rather than thrown.
 */
package com.elvalio.itelmobiledialer.topup;

final class CheckStatusRunnable implements Runnable {
	final TopUpLogReportActivity activity;
	
	CheckStatusRunnable(TopUpLogReportActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		try {
			if (activity.topUpEngine.isConnected()) {
				TopUpProtocol.sendLogoutRequest(activity.topUpEngine.getSocket(),
						TopUpEngine.userName,
						TopUpProtocol.hexMd5(activity.topUpEngine.challenge + TopUpEngine.userName + TopUpEngine.password));
			}
			activity.topUpEngine.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
