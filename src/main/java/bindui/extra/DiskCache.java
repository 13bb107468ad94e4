/*
 * Defines a file cache keyed by name, with a factory that returns the size-bounded implementation
 * for a directory and a byte limit.
 */
package bindui.extra;

import java.io.File;

public interface DiskCache {

    File getDirectory();

    File get(String name);

    File put(String name, File file);

    public static class DiskCacheFabric {

        public static DiskCache newCache(File cacheDir, long maxSize) {
            return new DiskCacheImpl(cacheDir, maxSize);
        }
    }
}
