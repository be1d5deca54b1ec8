/*
 * Checks ActivityAction's helpers against a Robolectric activity whose launch intent carries
 * room=42. Back press must finish the activity, and quitting must start the home screen with
 * FLAG_ACTIVITY_NEW_TASK as its only flag. The device account must prefer a com.google account
 * over the first one and be "" when there are none. Package lookup must see only installed
 * packages, and an extra must be returned once and then "".
 */
package com.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityActionTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class,
            new Intent().putExtra("room", "42")).setup().get();

    @Test
    public void backPressFinishesTheActivity() {
        ActivityAction.OnBackpressed(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quitApplicationGoesToTheHomeScreen() {
        ActivityAction.QuitApplication(activity);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        // The whole flag word is compared, so any further flag on the home intent fails this test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void deviceAccountPrefersGoogleThenTheFirstThenNone() {
        assertEquals("", ActivityAction.GetDeviceAccount(activity));

        AccountManager accounts = AccountManager.get(activity);
        // With a single account of another type, its name is returned.
        shadowOf(accounts).addAccount(new Account("a@x", "other"));
        assertEquals("a@x", ActivityAction.GetDeviceAccount(activity));

        shadowOf(accounts).addAccount(new Account("b@gmail.com", "com.google"));
        assertEquals("b@gmail.com", ActivityAction.GetDeviceAccount(activity));
    }

    @Test
    public void appInstalledOnlyForAnInstalledPackage() {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.other.game";
        shadowOf(activity.getPackageManager()).installPackage(game);

        assertTrue(ActivityAction.isAppInstalled(activity, "com.other.game"));
        assertFalse(ActivityAction.isAppInstalled(activity, "com.missing.game"));
    }

    @Test
    public void extraIsReadOnceAndMissingKeysGiveEmpty() {
        assertEquals("42", ActivityAction.getExtra(activity, "room"));
        // The second read of the same key gives "", so the first read uses the extra up.
        assertEquals("", ActivityAction.getExtra(activity, "room"));
        assertEquals("", ActivityAction.getExtra(activity, "missing"));
    }
}
