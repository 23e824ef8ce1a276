/*
 * Sends the saved presence status and note through the service's presenceHandler. An empty note is
 * replaced by a label for the three known statuses.
 */
package com.elvalio.itelmobiledialer.service;

final class PresenceStatusUpdater implements Runnable {
    final DialerService service;

    PresenceStatusUpdater(DialerService service) {
        this.service = service;
    }

    public final void run() {
        String pre_status = this.service.preferences.getString("presence_status", "available");
        String note = this.service.preferences.getString("presence_note", "");

        if(note.length() == 0) {
            byte statusIndex = -1;
            // Matches by hash code, then equals, so a different string with the same hash still
            // leaves the index at -1.
            switch(pre_status.hashCode()) {
                case -733902135:
                    if(pre_status.equals("available")) {
                        statusIndex = 0;
                    }
                    break;
                case 3007214:
                    if(pre_status.equals("away")) {
                        statusIndex = 1;
                    }
                    break;
                case 3035641:
                    if(pre_status.equals("busy")) {
                        statusIndex = 2;
                    }
            }

            // Index -1 keeps the empty note, so an unknown status is sent with no note. Example:
            // "busy" with no note sends ("busy", "Busy").
            switch(statusIndex) {
                case 0:
                    note = "Available";
                    break;
                case 1:
                    note = "Away";
                    break;
                case 2:
                    note = "Busy";
            }
        }

        this.service.presenceHandler.sendPresence(pre_status, note);
    }
}
