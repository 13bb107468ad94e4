/*
 * Tests DiskCache from newCache(directory, byte limit). put moves a source file into the cache
 * directory under its key, at the path get returns. When the total size passes the limit, the
 * oldest files by lastModified are deleted until the rest sum to at most 70% of it. A new cache
 * over an existing directory counts the files already there.
 */
package bindui.extra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

public class DiskCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each file gets an explicit lastModified to fix its age order. Seeding Random with that time
     * gives each file its own repeatable bytes.
     */
    private File newFile(int size, long lastModified) throws Exception {
        File f = tmp.newFile();
        byte[] bytes = new byte[size];
        new Random(lastModified).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        assertTrue(f.setLastModified(lastModified));
        return f;
    }

    @Test
    public void putMovesFilesAndTrimsOldestDownToSeventyPercent() throws Exception {
        File dir = new File(tmp.getRoot(), "cache");
        DiskCache cache = DiskCache.DiskCacheFabric.newCache(dir, 1000);
        for (int i = 1; i <= 3; i++) {
            File source = newFile(300, i * 100000L);
            // put returns the same file that get names for the key, and the source no longer
            // exists because it was moved.
            assertEquals(cache.get("k" + i), cache.put("k" + i, source));
            assertFalse(source.exists());
        }
        assertEquals(3, dir.list().length);

        // 1200 bytes pass 1000: the newest kept sum to at most 700.
        File source = newFile(300, 400000L);
        byte[] bytes = Files.readAllBytes(source.toPath());
        // 4 × 300 = 1200 > 1000. Deleting k1 leaves 900, still above 700, and deleting k2 leaves
        // 600, so k3 and k4 stay.
        cache.put("k4", source);
        assertFalse(cache.get("k1").exists());
        assertFalse(cache.get("k2").exists());
        assertTrue(cache.get("k3").exists());
        // The moved file keeps the source's bytes intact.
        assertArrayEquals(bytes, Files.readAllBytes(cache.get("k4").toPath()));
    }

    @Test
    public void aNewCacheCountsTheFilesAlreadyInItsDirectory() throws Exception {
        File dir = new File(tmp.getRoot(), "cache");
        DiskCache first = DiskCache.DiskCacheFabric.newCache(dir, 1000);
        first.put("old", newFile(500, 100000L));
        first.put("newer", newFile(200, 200000L));

        DiskCache second = DiskCache.DiskCacheFabric.newCache(dir, 1000);
        // The second cache starts at 500 + 200 = 700 from disk. Adding 350 gives 1050 > 1000, and
        // deleting "old" leaves 550 ≤ 700, so "newer" survives.
        second.put("newest", newFile(350, 300000L));
        assertFalse(second.get("old").exists());
        assertTrue(second.get("newer").exists());
        assertTrue(second.get("newest").exists());
    }

    @Test
    public void aNamePutAgainCountsOnceAndKeepsItsFile() throws Exception {
        DiskCache cache = DiskCache.DiskCacheFabric.newCache(new File(tmp.getRoot(), "cache"), 1000);
        cache.put("k", newFile(400, 100000L));
        // The second file replaces the first under the same name. Counted once, the total is 400 +
        // 300 = 700; counted twice, 1100 would pass 1000 and trigger a trim.
        cache.put("k", newFile(400, 200000L));
        cache.put("other", newFile(300, 300000L));
        assertTrue(cache.get("k").exists());
        assertTrue(cache.get("other").exists());
    }
}
