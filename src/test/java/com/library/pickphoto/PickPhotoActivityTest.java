/*
 * Drives the photo picker end to end. ActivityAction.PickPhotoFromGallery is called on a host
 * activity, the intent it starts builds PickPhotoActivity, and receiveResult answers the
 * activity's own started intent. The gallery case checks that the picked content is copied byte
 * for byte to a local file, the camera case that the path is the EXTRA_OUTPUT file, and the cancel
 * case that the path is "". The listener writes into the one-slot picked array, which each test
 * reads afterwards.
 */
package com.library.pickphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.library.ActivityAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PickPhotoActivityTest {

    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    private final String[] picked = new String[1];

    /** The host picks a photo; Android starts PickPhotoActivity from the host's intent. */
    private PickPhotoActivity pick(boolean fromCamera) {
        // fromCamera is handed on, and the tests expect it to choose between the camera and the
        // gallery in the started activity.
        ActivityAction.PickPhotoFromGallery(game, path -> picked[0] = path, fromCamera);
        Intent started = shadowOf(game).getNextStartedActivity();
        // setup runs onCreate with no saved state, so the activity starts its camera or gallery
        // request at once.
        return Robolectric.buildActivity(PickPhotoActivity.class, started).setup().get();
    }

    @Test
    public void galleryPhotoIsCopiedToALocalFile() throws Exception {
        PickPhotoActivity activity = pick(false);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The zero byte checks that the copy treats the content as binary and not as text.
        byte[] bytes = {9, 8, 7, 0, 6};
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(bytes));
        // Answers the gallery request with the content Uri as data, which the activity then copies
        // into its cache.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));

        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(picked[0])));
        // The activity finishes once it has reported the path.
        assertTrue(activity.isFinishing());
    }

    /** Plays the device's media scanner, which Android asks for a Uri of the camera's output file. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any call with the path turned into a file Uri under EXTRA_STREAM; the other
         * methods only fill out ContentProvider.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cameraPhotoIsItsOutputFile() throws Exception {
        // Registered under the media authority, the one MediaScanner has to answer under.
        Robolectric.buildContentProvider(MediaScanner.class).create("media");
        PickPhotoActivity activity = pick(true);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // A camera app would write to this Uri; the test writes two bytes there itself.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(Paths.get(output.getPath()), new byte[] {1, 2});
        // The camera answers with no data intent, so the path comes only from the output file.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        // Compared as an absolute path, which is what the activity reports for camera photos.
        assertEquals(new File(output.getPath()).getAbsolutePath(), picked[0]);
    }

    @Test
    public void cancelGivesEmptyPath() {
        PickPhotoActivity activity = pick(false);
        // A canceled result gives "" even though data is null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        assertEquals("", picked[0]);
        assertTrue(activity.isFinishing());
    }
}
