/*
 * Tests PathConfig's static and instance storage helpers on Robolectric's emulated external
 * storage. One test covers building photo, video and AVI paths, saving bytes and bitmaps, and the
 * null results when the removable card is chosen but not mounted. The other covers listing images
 * and video thumbnails, free and total size in megabytes, sorting by modification time and
 * recursive delete. Native graphics mode makes bitmaps real enough to compress and decode back.
 * PathConfig.sdcardItem is static, so tearDown restores BUILT_IN after each test.
 */
package com.prirero.mouthcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.app.android.prirero.nativelibs.PathConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** PathConfig's storage calls over config.SdCardUtils. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathConfigTest {
    /**
     * Gives the cache and files directories that the tests write into.
     */
    private Application app;
    /**
     * External storage root on the emulated device; photo and video folders are resolved under it.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.setUp();
        root = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        // The first test switches to EXTERNAL; without this reset, later tests would inherit a
        // storage choice with no card and get null paths.
        PathConfig.sdcardItem = PathConfig.SdcardSelector.BUILT_IN;
    }

    private static Bitmap bitmap() {
        // A 32 by 24 ARGB_8888 bitmap filled green is enough for a compress-and-decode round trip.
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        return bitmap;
    }

    private static File touch(File dir, String name) throws IOException {
        // mkdirs creates missing parents, so nested folders such as sub or .hidden need no
        // separate setup.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // One byte is written so the file exists and is not empty.
            out.write(1);
        }
        return file;
    }

    private static void assertJpeg(String path) {
        assertNotNull(path);
        // Passes whenever BitmapFactory can decode the file, so it confirms a readable image
        // rather than the JPEG format itself.
        assertNotNull("not an image: " + path, BitmapFactory.decodeFile(path));
    }

    @Test
    public void pathsAndSavesUseTheChosenStorage() throws Exception {
        File photoDir = new File(root, "Prirero/Photo");
        File videoDir = new File(root, "Prirero/Video");
        File photo = new File(PathConfig.getPhotoPath());
        assertEquals(photoDir, photo.getParentFile());
        // The name is fourteen digits followed by .jpg; the folder is created at once, but the
        // file is not.
        assertTrue(photo.getName().matches("\\d{14}\\.jpg"));
        assertTrue(photoDir.isDirectory());
        assertFalse(photo.exists());
        assertTrue(PathConfig.getVideoPath().matches(videoDir + "/\\d{14}\\.mp4"));
        assertTrue(PathConfig.getAVIPath().matches(videoDir + "/\\d{14}\\.avi"));
        // The instance form creates the (empty) file it names.
        File clip = new File(new PathConfig().getVideoPath("Prirero/Clips", "a.avi"));
        assertEquals(new File(root, "Prirero/Clips/a.avi"), clip);
        assertTrue(clip.isFile());

        byte[] data = {1, 2, 3, 4};
        PathConfig.savePhoto(app, "Prirero/Snaps", "s.jpg", data);
        // savePhoto with a byte array writes the bytes unchanged.
        assertArrayEquals(data, Files.readAllBytes(new File(root, "Prirero/Snaps/s.jpg").toPath()));
        File thumbs = new File(app.getCacheDir(), "thumbs");
        // savePhotoBmp takes an absolute folder, here under the app cache, rather than one
        // relative to the storage root.
        PathConfig.savePhotoBmp(app, thumbs.getAbsolutePath(), "t.jpg", bitmap());
        assertJpeg(new File(thumbs, "t.jpg").getAbsolutePath());
        String saved = PathConfig.savePhoto(app, bitmap());
        assertEquals(photoDir, new File(saved).getParentFile());
        assertJpeg(saved);
        String named = PathConfig.savePhoto(app, bitmap(), "1700000000000");
        // The named form ignores the chosen storage and writes files/photo/<name>.jpg inside the
        // app's own files directory.
        assertEquals(new File(app.getFilesDir(), "photo/1700000000000.jpg").getAbsolutePath(), named);
        assertJpeg(named);

        // The removable card is chosen but none is mounted: nothing has a place to go.
        new PathConfig().setSdcardItem(PathConfig.SdcardSelector.EXTERNAL);
        // With EXTERNAL chosen and no removable volume, the root is null, and every path and save
        // below follows it to null.
        assertNull(PathConfig.getRootPath());
        assertNull(PathConfig.getPhotoPath());
        assertNull(PathConfig.getVideoPath());
        assertNull(PathConfig.getAVIPath());
        assertNull(PathConfig.savePhoto(app, bitmap()));
        assertNull(PathConfig.savePhoto(app, bitmap(), "1700000000001"));
        // Even the save into the app's files directory writes nothing once the root is missing.
        assertFalse(new File(app.getFilesDir(), "photo/1700000000001.jpg").exists());
        // Nor is there room on it.
        assertEquals(0, PathConfig.getSdcardAvilibleSize());
        // The size helpers report 0 rather than failing when the card is absent.
        assertEquals(0, new PathConfig().getSdcardTotalSize());
    }

    @Test
    public void listsSizesSortsAndDeletes() throws Exception {
        File dir = new File(app.getCacheDir(), "media");
        touch(dir, "a.JPG");
        touch(dir, "b.png");
        touch(dir, "c.bmp");
        touch(dir, "d.txt");
        // e.jpg sits in a subfolder so the test can show the image listing does not recurse.
        touch(new File(dir, "sub"), "e.jpg");
        // Images directly in the folder, any letter case; subfolders are not searched.
        assertEquals(new HashSet<>(Arrays.asList(dir + "/a.JPG", dir + "/b.png", dir + "/c.bmp")),
                new HashSet<>(PathConfig.getImagesList(dir)));
        // A missing folder gives an empty list, not null or an exception.
        assertTrue(PathConfig.getImagesList(new File(dir, "missing")).isEmpty());

        // Videos are listed by the thumbnail beside them, through subfolders but not hidden ones.
        File videos = new File(app.getCacheDir(), "videos");
        touch(videos, "v1.avi");
        touch(videos, "v1.jpg");
        touch(videos, "v2.mp4");
        touch(new File(videos, "day"), "v3.3gp");
        touch(new File(videos, "day"), "v3.jpg");
        // The video in a dot-named folder, with its thumbnail, must be skipped even though the
        // walk enters other subfolders.
        touch(new File(videos, ".hidden"), "v4.avi");
        touch(new File(videos, ".hidden"), "v4.jpg");
        List<String> list = PathConfig.getVideosList(videos);
        // v2.mp4 has no matching .jpg, so only the two videos with thumbnails appear, and they are
        // listed by thumbnail path.
        assertEquals(new HashSet<>(Arrays.asList(videos + "/v1.jpg", videos + "/day/v3.jpg")), new HashSet<>(list));

        // Robolectric's StatFs uses 4096-byte blocks: 25600 blocks make 104857600 bytes, which is
        // 100 MB total, and 2560 available blocks make 10 MB.
        ShadowStatFs.registerStats(root, 25600, 3000, 2560);
        // Available size uses the available-block count of 2560, not the free-block count of 3000.
        assertEquals(10, PathConfig.getSdcardAvilibleSize());
        assertEquals(100, new PathConfig().getSdcardTotalSize());

        File older = new File(videos, "v1.avi");
        File newer = new File(videos, "v2.mp4");
        older.setLastModified(1_000_000_000_000L);
        newer.setLastModified(1_600_000_000_000L);
        // Passed newest first, the list comes back oldest first, so the sort is ascending by
        // last-modified time.
        assertEquals(Arrays.asList(older, newer), new PathConfig().sortVideoList(new ArrayList<>(Arrays.asList(newer, older))));

        PathConfig.deleteFiles(videos);
        assertFalse(videos.exists());
        // Deleting a folder that no longer exists must return quietly.
        PathConfig.deleteFiles(videos);
        File single = new File(dir, "a.JPG");
        PathConfig.deleteFiles(single);
        assertFalse(single.exists());
        // Deleting one file leaves its siblings in place.
        assertTrue(new File(dir, "b.png").exists());
    }
}
