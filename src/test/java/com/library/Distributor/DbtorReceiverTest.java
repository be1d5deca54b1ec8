/*
 * Sends the Play install-referrer broadcast through Robolectric and checks what DbtorReceiver does
 * with the URL-encoded referrer. The decoded utm pairs are stored and read back by
 * retrieveReferralParams, and the source is written to dbtor_c_f_n in the app's private GameCnf
 * folder. Source and medium reach the DbtorEvent handler set through ActivityAction, which records
 * "source/medium" in a thread-safe list and counts down a latch. The late-handler test waits on
 * that latch with await instead of idling the looper. clearHandler resets the static handler so
 * one test cannot feed another.
 */
package com.library.Distributor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.library.ActivityAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DbtorReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final CountDownLatch delivered = new CountDownLatch(1);
    private final DbtorEvent handler = (dbtor, medium) -> {
        received.add(dbtor + "/" + medium);
        delivered.countDown();
    };

    @After
    public void clearHandler() {
        ActivityAction.dbtorEvent = null;
    }

    /** Sends the install referrer broadcast as Play does, and lets Android deliver it. */
    private void sendReferrer(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Idling the main looper runs the queued receiver before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referrerReachesTheHandlerAndIsStored() throws Exception {
        ActivityAction.SetDbtorEventHandler(handler);
        // %3D and %26 decode to = and &, so this is utm_source=news&utm_medium=banner&utm_term=x.
        sendReferrer("utm_source%3Dnews%26utm_medium%3Dbanner%26utm_term%3Dx");

        // Only source and medium reach the handler; utm_term appears only among the stored params.
        assertEquals(List.of("news/banner"), received);
        assertEquals(Map.of("utm_source", "news", "utm_medium", "banner", "utm_term", "x"),
                DbtorReceiver.retrieveReferralParams(app));
        File file = new File(app.getDir("GameCnf", Context.MODE_PRIVATE), "dbtor_c_f_n");
        assertEquals("news", Files.readString(file.toPath()));
    }

    @Test
    public void handlerSetLateStillReceivesTheChannel() throws Exception {
        sendReferrer("utm_source%3Dnews%26utm_medium%3Dbanner");
        // With no handler set yet, handling the broadcast delivers nothing.
        assertTrue(received.isEmpty());
        Thread.sleep(500);

        // Sooner than the receiver's 5 s wait runs out: SetDbtorEventHandler wakes it.
        ActivityAction.SetDbtorEventHandler(handler);
        // 0.5 s of sleep plus at most 4 s of await stays under the receiver's 5 s wait, so passing
        // shows the wake-up rather than a timeout.
        assertTrue(delivered.await(4, TimeUnit.SECONDS));
        assertEquals(List.of("news/banner"), received);
    }

    @Test
    public void facebookSourceIsStoredTaggedAndHandedOnAsS88() {
        ActivityAction.SetDbtorEventHandler(handler);
        sendReferrer("utm_source%3Dm.facebook.com%26utm_medium%3Dsocial");

        // A m.facebook.com source reaches the handler as s88, while the stored source is
        // s88@facebook.
        assertEquals(List.of("s88/social"), received);
        assertEquals("s88@facebook", DbtorReceiver.retrieveReferralParams(app).get("utm_source"));
    }

    @Test
    public void emptyReferrerChangesNothing() {
        ActivityAction.SetDbtorEventHandler(handler);
        sendReferrer("");

        assertTrue(received.isEmpty());
        // An empty referrer leaves no stored params at all.
        assertTrue(DbtorReceiver.retrieveReferralParams(app).isEmpty());
    }

    @Test
    public void sourceFallsBackToAnEmptyExternalFileAsEmpty() throws Exception {
        // With no referrer stored, retrieveReferralSource falls back to GameCnf/dbtor_c_f_n under
        // external storage, and an empty file there yields "".
        File folder = new File(Environment.getExternalStorageDirectory(), "GameCnf");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "dbtor_c_f_n").createNewFile());

        assertEquals("", DbtorReceiver.retrieveReferralSource(app));
    }
}
