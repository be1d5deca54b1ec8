/*
 * Plays the host game end to end against the library under Robolectric, printing each callback and
 * result with a [host] prefix. It sets up a device with a Google account, another installed
 * package and a room extra, starts a local UploadServer, and registers the channel and
 * registration callbacks before anything can fire them. It then sends the install referrer and
 * drives GCMIntentService with registration, message and unregistration intents. Next it queries
 * the account, package and extra helpers, picks a gallery photo and uploads an avatar, and it
 * finally quits and backs out. Each stage is run to completion, by idling the main looper or
 * handling the intent directly, before the next one prints.
 */
package com.library;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.library.gcmandroid.GCMIntentService;
import com.library.gcmandroid.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import uploadserver.UploadServer;

/**
 * The start: does the host game's part, under Robolectric as the Android host, and prints what
 * the library answers. Run it with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static void print(String line) {
        System.out.println("[host] " + line);
    }

    /**
     * Runs everything queued on the main looper, such as broadcast receivers and posted callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // The device's part: its accounts, an installed package, the launching intent's extras.
        Activity game = Robolectric.buildActivity(Activity.class,
                new Intent().putExtra("room", "42")).setup().get();
        shadowOf(AccountManager.get(game)).addAccount(new Account("player@gmail.com", "com.google"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        shadowOf(game.getPackageManager()).installPackage(other);
        UploadServer server = new UploadServer();
        print("upload server at " + server.url());

        // Both handlers are set before the referrer and GCM intents arrive, so their callbacks
        // print during those steps.
        ActivityAction.SetDbtorEventHandler((dbtor, medium) -> print("OnDbtorReceived(" + dbtor + ", " + medium + ")"));
        Notification.nAction = id -> print("OnRegisterIdReceived(" + id + ")");

        // Play installs the game and sends the referrer broadcast.
        game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dbanner"));
        idle();

        // GCM delivers a registration, a message and an unregistration.
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
        gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "Hello from the server"));
        // Lists the status-bar notifications; the RECEIVE intent above posts one carrying the msg
        // text.
        for (android.app.Notification n : shadowOf(game.getSystemService(android.app.NotificationManager.class)).getAllNotifications())
            print("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "reg-1"));
        // The list includes the in-app broadcast that the unregistration sends.
        for (Intent broadcast : shadowOf(game.getApplication()).getBroadcastIntents())
            print("broadcast: " + broadcast.getAction() + " " + broadcast.getExtras());

        print("GetDeviceAccount: " + ActivityAction.GetDeviceAccount(game));
        print("isAppInstalled(com.other.game): " + ActivityAction.isAppInstalled(game, "com.other.game"));
        // Both reads sit in one line and print "42" and then "", since the first read uses the
        // extra up.
        print("getExtra(room): \"" + ActivityAction.getExtra(game, "room") + "\", then \""
                + ActivityAction.getExtra(game, "room") + "\"");

        // The gallery answers with a photo.
        ActivityAction.PickPhotoFromGallery(game, path -> print("onPickPhotoResult(" + path + ")"), false);
        // The intent the library started launches PickPhotoActivity, which in turn starts the
        // gallery pick.
        Activity picker = Robolectric.buildActivity(com.library.pickphoto.PickPhotoActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        Uri photo = Uri.parse("content://media/external/images/media/1");
        // Registers bytes for the content Uri so the activity's copy into its cache has something
        // to read.
        shadowOf(picker.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream("photo".getBytes()));
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(photo));

        File avatar = new File(game.getCacheDir(), "avatar.png");
        Files.write(avatar.toPath(), "avatar bytes".getBytes());
        // A one-element array, because the lambda cannot assign a local variable; the callback
        // sets it when idle runs it on the main thread.
        boolean[] done = new boolean[1];
        ActivityAction.uploadAvatar(game, (failed, url) -> {
            print("onUploadDone(" + failed + ", " + url + ")");
            done[0] = true;
        }, avatar.getPath(), server.url());
        // Polls for up to 200 × 25 ms = 5 s, idling the looper each time so the upload's answer
        // can be delivered.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(25);
            idle();
        }
        // Stopped once the upload has answered or the wait has run out.
        server.stop();

        ActivityAction.QuitApplication(game);
        print("QuitApplication started " + shadowOf(game).getNextStartedActivity());
        ActivityAction.OnBackpressed(game);
        print("OnBackpressed: finishing = " + game.isFinishing());
    }

    /**
     * Creates the intent service and handles the intent on the calling thread, the way GCM's
     * delivery would start it.
     */
    private static void gcm(Intent intent) {
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }
}
