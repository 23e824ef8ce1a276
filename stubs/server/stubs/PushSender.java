// Stand-in for the push network (Firebase Cloud Messaging and Google Cloud Messaging): it knows the
// tokens it issued to the app (the FirebaseInstanceId / GoogleCloudMessaging stand-ins keep them in
// the app's storage) and delivers a data message to the app holding one, as Play services would:
// FCM to the app's messaging service, GCM as the c2dm RECEIVE broadcast.
package stubs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;

public final class PushSender {
    private final Context app;

    public PushSender(Context app) {
        this.app = app;
    }

    private String fcmToken() {
        return app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE).getString("token", null);
    }

    private ServiceController<? extends FirebaseMessagingService> messagingService() throws ClassNotFoundException {
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        Class<? extends FirebaseMessagingService> type =
                Class.forName(found.get(0).serviceInfo.name).asSubclass(FirebaseMessagingService.class);
        return Robolectric.buildService(type).create();
    }

    /** An FCM data message; false when the token is not the app's. */
    public boolean send(String token, Map<String, String> data) throws ClassNotFoundException {
        if (token == null || !token.equals(fcmToken())) {
            return false;
        }
        ServiceController<? extends FirebaseMessagingService> service = messagingService();
        service.get().onMessageReceived(new RemoteMessage("push-sender", data));
        service.destroy();
        return true;
    }

    /** The network replaces the app's FCM token and tells the app. */
    public String renewToken() throws ClassNotFoundException {
        String token = "fcm-" + java.util.UUID.randomUUID();
        app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE).edit().putString("token", token).commit();
        ServiceController<? extends FirebaseMessagingService> service = messagingService();
        service.get().onNewToken(token);
        service.destroy();
        return token;
    }

    /** A GCM message for a registration id the network issued to the app; false when it did not. */
    public boolean sendGcm(String registrationId, Map<String, String> extras) {
        if (!app.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE).getAll()
                .containsValue(registrationId)) {
            return false;
        }
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        for (Map.Entry<String, String> e : extras.entrySet()) {
            message.putExtra(e.getKey(), e.getValue());
        }
        app.sendBroadcast(message);
        return true;
    }
}
