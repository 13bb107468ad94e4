/*
 * Keeps files in one directory, named by the key's hashCode, within a total byte size. The entry
 * list is built from the directory on the first put, and each later put updates it. get only
 * computes a path and never reads the list. When an incoming file would push the total past
 * maxSize, entries are sorted by modification time and the oldest are deleted until the rest fit
 * within 70% of the limit.
 */
package bindui.extra;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class DiskCacheImpl implements DiskCache {
    private final File cacheDir;
    private final long maxSize;
    private List<CacheEntity> entities;
    private boolean initialized;

    /**
     * Fraction of maxSize the cache is cut down to after an overflow, which leaves room for later
     * puts before the next trim.
     */
    private static final float TRIM_TO = 0.7f;

    public DiskCacheImpl(File dir, long maxSize) {
        this.cacheDir = dir;
        this.maxSize = maxSize;
    }

    @Override
    public synchronized File get(String name) {
        // Only maps the name to a path; the caller checks whether the file exists.
        return new File(cacheDir, String.valueOf(name.hashCode()));
    }

    @Override
    public File getDirectory() {
        cacheDir.mkdirs();
        return cacheDir;
    }

    @Override
    public synchronized File put(String name, File cacheFile) {
        if (!initialized) {
            initialize();
            initialized = true;
        }
        // A name put again replaces its earlier entry, so its file is counted once.
        String key = String.valueOf(name.hashCode());
        for (Iterator<CacheEntity> it = entities.iterator(); it.hasNext(); ) {
            if (it.next().name.equals(key)) it.remove();
        }
        // Trimming runs before the new entry is added, with its size passed in, so the incoming
        // file is counted but never evicted.
        trimCacheWhenOverflow(cacheFile.length());
        entities.add(new CacheEntity(key, cacheFile.length(), cacheFile.lastModified()));
        File target = get(name);
        // The incoming file is moved, not copied, to the path get(name) returns.
        cacheFile.renameTo(target);
        return target;
    }

    private void initialize() {
        cacheDir.mkdirs();
        entities = new ArrayList<CacheEntity>();
        for (String name : cacheDir.list()) {
            File f = new File(cacheDir, name);
            if (f.isFile()) {
                entities.add(new CacheEntity(name, f.length(), f.lastModified()));
            }
        }
    }

    private void trimCacheWhenOverflow(long nextRequestSize) {
        boolean needTrim = false;
        long size = nextRequestSize;
        for (int i = entities.size() - 1; i >= 0; i--) {
            CacheEntity e = entities.get(i);
            size += e.size;
            if (size > maxSize) {
                needTrim = true;
                break;
            }
        }
        if (needTrim) {
            // Oldest first, so the newest entries are kept when walking from the end
            Collections.sort(entities, new Comparator<CacheEntity>() {
                @Override
                public int compare(CacheEntity lhs, CacheEntity rhs) {
                    return lhs.lastModified < rhs.lastModified ? -1 : (lhs.lastModified == rhs.lastModified ? 0 : 1);
                }
            });
            // Example: maxSize 100, incoming 20, entries newest first 30, 30, 30. The running
            // totals 50, 80 and 110 are compared with 70, so only the newest entry is kept. The
            // other two are deleted, because sizes keep adding up after the first excess.
            final long localMaxSize = (long) (maxSize * TRIM_TO);
            size = nextRequestSize;
            for (int i = entities.size() - 1; i >= 0; i--) {
                CacheEntity e = entities.get(i);
                size += e.size;
                if (size > localMaxSize) {
                    new File(cacheDir, e.name).delete();
                    entities.remove(i);
                }
            }
        }
    }

    private static class CacheEntity implements Serializable {
        private static final long serialVersionUID = 1L;

        String name;
        long size;
        long lastModified;

        CacheEntity(String name, long size, long lastModified) {
            this.name = name;
            this.size = size;
            this.lastModified = lastModified;
        }
    }
}
