/*
 * Checks the helpers the screens rely on through plain calls: type codes, icons and MIME types by
 * file name, size formatting, relative paths and recursive size counts. It also covers copy, move
 * and delete of folder trees and the parse of a pairing QR text. Tests that need disk state build
 * their own files in a temporary folder.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.media.FileUtils;
import app.media.MediaUtils;
import app.media.SizeRange;
import app.media.common.util.CommonUtils;

/** The rules the screens and transfers rest on: type codes, sizes, relative paths, copies and the pairing prefix. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void typeCodesAndSizes() {
        // Extension matching ignores case; only the last extension counts, and a name without one
        // gets 0.
        assertEquals(10, FileUtils.getFileTypeCode("PHOTO.JPG"));
        assertEquals(11, FileUtils.getFileTypeCode("clip.mp4"));
        assertEquals(18, FileUtils.getFileTypeCode("update.apk"));
        assertEquals(0, FileUtils.getFileTypeCode("update.apk.txt"));
        assertEquals(0, FileUtils.getFileTypeCode("README"));
        assertEquals(R.drawable.ic_file_apk, FileUtils.getFileIconRes("a.APK"));
        assertEquals("application/vnd.android.package-archive", FileUtils.getMimeType(new File("a.apk")));
        // Sizes use 1024-based units with one decimal: 1536 × 1024 bytes is 1.5 MB, while 1023
        // stays in bytes.
        assertEquals("1023 B", FileUtils.formatSize(1023));
        assertEquals("1.0 KB", FileUtils.formatSize(1024));
        assertEquals("1.5 MB", FileUtils.formatSize(1536 * 1024));
        assertEquals("2.0 GB", FileUtils.formatSize(2L * 1024 * 1024 * 1024));
    }

    @Test
    public void relativePathsAndCounts() throws Exception {
        // The base may end with a slash or not; a base that is not a whole-folder prefix, as /a/b
        // is for /a/bc/x, or a null base gives the bare file name.
        assertEquals("b/c.txt", MediaUtils.getRelativePath("/a/b/c.txt", "/a"));
        assertEquals("c.txt", MediaUtils.getRelativePath("/a/b/c.txt", "/a/b/"));
        assertEquals("x", MediaUtils.getRelativePath("/a/bc/x", "/a/b"));
        assertEquals("c.txt", MediaUtils.getRelativePath("/a/b/c.txt", null));

        File dir = tmp.newFolder("dir");
        TransferTest.write(new File(dir, "sub/one"), 7);
        TransferTest.write(new File(dir, "two"), 5);
        File single = new File(tmp.getRoot(), "single");
        TransferTest.write(single, 3);
        SizeRange range = new SizeRange();
        // Sizes sum to 7 + 5 + 3 = 15, and the count of 5 matches dir, sub, one, two and single
        // each counted once; the null entry is skipped.
        MediaUtils.calculateSize(new File[]{dir, single, null}, range);
        assertEquals(15, range.size);
        assertEquals(5, range.count);
    }

    @Test
    public void copiesMovesAndDeletesFoldersButNotIntoThemselves() throws Exception {
        File dir = tmp.newFolder("dir");
        TransferTest.write(new File(dir, "sub/one"), 7);
        File target = tmp.newFolder("target");
        // Copying a folder places it inside the target, as target/dir.
        assertTrue(FileUtils.copyFile(dir, target));
        assertEquals(7, new File(target, "dir/sub/one").length());
        // Copying a folder into its own subfolder is refused and creates nothing there.
        assertFalse(FileUtils.copyFile(dir, new File(dir, "sub")));
        assertFalse(new File(dir, "sub/dir").exists());
        assertTrue(FileUtils.moveFile(new File(dir, "sub"), target));
        assertFalse(new File(dir, "sub").exists());
        assertEquals(7, new File(target, "sub/one").length());
        // Delete removes a non-empty folder tree and the folder itself.
        assertTrue(FileUtils.deleteFile(target));
        assertFalse(target.exists());
    }

    @Test
    public void onlyThePairingPrefixYieldsJson() {
        // The JSON after the prefix comes back only when the text starts with it; the prefix
        // inside a link, or null, gives an empty string.
        assertEquals("{\"port\":8080}", CommonUtils.parseQRResult("iTransfer.Pair.QRcode?{\"port\":8080}"));
        assertEquals("", CommonUtils.parseQRResult("https://docs.example/?iTransfer.Pair.QRcode?"));
        assertEquals("", CommonUtils.parseQRResult(null));
    }
}
