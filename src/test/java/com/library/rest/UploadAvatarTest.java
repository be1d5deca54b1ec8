/*
 * Uploads real files through ActivityAction.uploadAvatar to a local UploadServer and checks the
 * listener's (failed, url) answer. A successful upload must give failed=false and a url that
 * serves the same bytes back. A refused request or a missing file must give failed=true and an
 * empty url. Each test instance creates its own server, and it is stopped after every test.
 */
package com.library.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.library.ActivityAction;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadAvatarTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final UploadServer server = new UploadServer();

    /**
     * The constructor exists only to declare the IOException that creating UploadServer in the
     * field initializer can throw.
     */
    public UploadAvatarTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Uploads through ActivityAction and waits for the listener's answer on the main thread. */
    private String upload(String filePath) throws Exception {
        String[] answer = new String[1];
        ActivityAction.uploadAvatar(activity, (failed, url) -> answer[0] = failed + " " + url,
                filePath, server.url());
        // Waits up to 200 × 25 ms = 5 s, idling the main looper so the listener can run there; a
        // null return means no answer came.
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    private String uploadedUrl(String name, byte[] bytes) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        String answer = upload(file.getPath());
        // The answer is "failed url", so split(" ")[0] is the flag and [1] is the url.
        assertEquals("false", answer.split(" ")[0]);
        String url = answer.split(" ")[1];
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        return url;
    }

    @Test
    public void uploadedFilesAreServedBackAtTheirOwnUrls() throws Exception {
        // The 0 and 0xff bytes check that the body is sent and stored unaltered as binary.
        String first = uploadedUrl("avatar.png", new byte[] {1, 2, 3, 0, (byte) 0xff});
        // The content holds CRLF and dashes, yet stays whole, because the server ends a part only
        // at CRLF followed by the full boundary.
        String second = uploadedUrl("other.jpg", "\r\n--x".getBytes("UTF-8"));
        assertNotEquals(first, second);
    }

    @Test
    public void refusedAndFailedUploadsReportAnError() throws Exception {
        // An empty path sends a GET, which the server refuses.
        assertEquals("true ", upload(""));
        // A file that does not exist also reports failure with an empty url instead of throwing
        // into the test.
        assertEquals("true ", upload(new File(folder.getRoot(), "missing.png").getPath()));
    }
}
