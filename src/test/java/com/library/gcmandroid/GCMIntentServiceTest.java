/*
 * Delivers GCM REGISTRATION and RECEIVE intents straight to GCMIntentService and checks the
 * outcome on the Robolectric application. Every message must post its own notification titled
 * Game, and a registration id must reach Notification.nAction only when one is set. An
 * unregistration must be broadcast in-app with the id in its message, while deleted-messages and
 * error intents send no broadcast. One test also checks that QuitApplication appends its line to
 * the log file on external storage. nAction is static, so it is cleared after each test.
 */
package com.library.gcmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.library.ActivityAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearListener() {
        Notification.nAction = null;
    }

    /** Starts GCMIntentService with the intent, as Android does when GCM delivers it. */
    private static void deliver(Intent intent) {
        // handleIntent runs onHandleIntent synchronously, so its effects are in place when deliver
        // returns.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    private static Intent registration(String extra, String value) {
        return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value);
    }

    private static Intent message(String extra, String value) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(extra, value);
    }

    @Test
    public void eachMessageShowsItsOwnNotification() {
        // Two messages in a row: had they shared a notification id, the second would replace the
        // first and only "Again" would remain.
        deliver(message("msg", "Hello"));
        deliver(message("msg", "Again"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (android.app.Notification n : shadowOf(manager).getAllNotifications()) {
            texts.add(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
            // The title is the app_name resource, asserted here as Game.
            assertEquals("Game", n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        }
        assertTrue(texts.toString(), texts.contains("Hello") && texts.contains("Again"));
    }

    @Test
    public void registrationIdReachesTheHostAndIsSafeWithoutOne() {
        // With nAction still null, a registration must not throw.
        deliver(registration("registration_id", "without listener"));

        List<String> ids = new ArrayList<>();
        // ids::add serves as the listener and collects every id it is given.
        Notification.nAction = ids::add;
        deliver(registration("registration_id", "abc"));
        assertEquals(List.of("abc"), ids);
    }

    @Test
    public void unregistrationIsBroadcastInApp() {
        deliver(registration("unregistered", "abc"));

        // get(0) relies on this being the test's first broadcast; Robolectric gives each test a
        // fresh application.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, broadcast.getAction());
        assertTrue(broadcast.getStringExtra(CommonUtilities.EXTRA_MESSAGE).contains("abc"));
    }

    @Test
    public void deletedMessagesAndErrorsAreHandled() {
        // The GCM base service parses total_deleted with Integer.parseInt, so it must be a number.
        deliver(message("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        // SERVICE_NOT_AVAILABLE takes the recoverable-error path and ACCOUNT_MISSING goes to
        // onError; neither may broadcast.
        deliver(registration("error", "SERVICE_NOT_AVAILABLE"));
        deliver(registration("error", "ACCOUNT_MISSING"));
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void quitApplicationLeavesItsLogLine() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityAction.QuitApplication(activity);

        File log = new File(Environment.getExternalStorageDirectory(), Notification.LOG_FILE_NAME);
        // The expected line is the tag, ": ", then the method name and the activity's class, since
        // logToSdcard writes tag and message in that order.
        assertTrue(Files.readString(log.toPath()).contains("ActivityAction: QuitApplication: class android.app.Activity"));
    }
}
