/*
 * Checks that the service the manifest registers for Firebase messaging events logs what it is
 * handed. The service class is found through the package manager rather than named, then built and
 * created by Robolectric. It is fed one token and one message and judged only by the text it
 * wrote, which ShadowLog collects from android.util.Log calls.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    @SuppressWarnings("unchecked")
    public void registeredServiceLogsTokenSenderDataAndBody() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The lookup uses the app's merged manifest. If no service in this package declares the
        // action, the result is null and the next line throws NullPointerException.
        ResolveInfo registered = app.getPackageManager().resolveService(event, 0);
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric
                .buildService((Class<? extends Service>) Class.forName(registered.serviceInfo.name)).create().get();

        service.onNewToken("token-123");
        Bundle message = new Bundle();
        message.putString("from", "sender-42");
        message.putString("lives", "5");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "Your lives are full");
        service.onMessageReceived(new RemoteMessage(message));

        String log = ShadowLog.getLogs().stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("Refreshed token: token-123"));
        assertTrue(log, log.contains("From: sender-42"));
        // This assertion expects getData() to hold only lives=5, so the from and gcm.n keys must
        // stay out of the data map.
        assertTrue(log, log.contains("Message data payload: {lives=5}"));
        assertTrue(log, log.contains("Message Notification Body: Your lives are full"));
    }
}
