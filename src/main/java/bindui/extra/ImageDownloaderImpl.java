/*
 * Loads images for requests keyed by a caller object. A memory-cache hit is delivered at once.
 * Otherwise an ImageTask on a private thread pool reads the disk cache, downloading into it first
 * when the file is absent, then decodes the bitmap, stores it in memory and hands it back.
 * activeTask maps each object to its newest task: a new request or removeFromQueue cancels the old
 * one, and a finished task reports only if it is still the mapped one. Cancellation interrupts the
 * worker, which checks between copied chunks and before decoding.
 */
package bindui.extra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class ImageDownloaderImpl implements ImageDownloader {
    private static final boolean DEBUG = true;

    /**
     * Five core threads and up to ten in all. The queue holds 128 waiting tasks, and extra threads
     * start only when it is full. With the default rejection policy, a submission beyond that
     * raises RejectedExecutionException out of requestDownload.
     */
    private final Executor threadPoolExecutor = new ThreadPoolExecutor(
            5, 10,
            1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128),
            new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);

                public Thread newThread(Runnable r) {
                    return new Thread(r, "Image-Download-Task #" + mCount.getAndIncrement());
                }
            });

    /**
     * Plain HashMap with no locking. requestDownload and removeFromQueue are documented for the UI
     * thread, and onPostExecute also reads and writes this map.
     */
    private final Map<Object, ImageTask> activeTask =
            new HashMap<Object, ImageTask>();

    ImageDownloader.MemoryCache<String, Bitmap> memoryCache;
    DiskCache diskCache;
    ImageDownloader.HttpURLConnectionFactory connectFactory;

    @Override
    public void removeFromQueue(Object object) {
        ImageTask t = activeTask.remove(object);
        if (t != null) {
            t.cancel(true);
        }
    }

    @Override
    public void requestDownload(final Object object, String url, final ImageDownloaderCallback callback) {
        // Cancels the earlier download for this object, so a reused view receives only its
        // latest image, also when that one comes from memory.
        removeFromQueue(object);
        Bitmap image = memoryCache.get(url);
        if (image != null) {
            callback.complete(image);
        } else {
            ImageTask task = new ImageTask(url) {
                @Override
                protected void onPostExecute(Bitmap result) {
                    // A task replaced by a later request for the same object finishes silently, so
                    // a reused view never gets a stale image. A null result from a failed download
                    // also skips the callback.
                    if (activeTask.get(object) == this) {
                        activeTask.remove(object);
                        if (result != null) {
                            callback.complete(result);
                        }
                    }
                }
            };
            activeTask.put(object, task);
            task.executeOnExecutor(threadPoolExecutor);
        }
    }

    private class ImageTask extends ModernAsyncTask<Void, Void, Bitmap> {
        private final String url;

        ImageTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                return doInBackgroundSafe();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        private Bitmap doInBackgroundSafe() throws Exception {
            File file = diskCache.get(url);
            if (!file.exists()) {
                // The temp file is created beside the target, so DiskCache.put can move it there
                // with a rename inside one directory.
                file.getParentFile().mkdirs();
                //Download
                File tmp = File.createTempFile("image-download-", null, file.getParentFile());
                int len = 0;
                InputStream in = null;
                OutputStream out = null;
                try {
                    HttpURLConnection conn = connectFactory.create(new URL(url));
                    len = conn.getContentLength();
                    in = conn.getInputStream();
                    out = new FileOutputStream(tmp);
                    copy(in, out);
                } catch (Exception e) {
                    // The stream is closed and nulled here so the finally block does not close it
                    // twice, and so the partial temp file can be deleted.
                    close(out);
                    out = null;
                    tmp.delete();
                    throw e;
                } finally {
                    close(in);
                    close(out);
                }
                // getContentLength returns -1 when the length is unknown. Such responses, and
                // empty or truncated bodies, are rejected and their temp file deleted.
                if (len != 0 && tmp.length() == len) {
                    diskCache.put(url, tmp);
                } else {
                    long size = tmp.length();
                    tmp.delete();
                    throw new IllegalStateException(
                            "Download only part of file [" + size + " / " + len + "]");
                }
            }
            // Checked again so that a task cancelled after the download skips decoding.
            throwWhenInterrupted();
            Bitmap img = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (img == null) {
                // An undecodable file is removed, so the next request downloads it again instead
                // of failing on the cached copy.
                file.delete();
                throw new Exception("Can't decode image from " + url);
            }
            memoryCache.put(url, img);
            return img;
        }
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[4096];
        int count;
        // The interrupt check after each 4096-byte read lets cancel(true) stop a long download
        // partway through.
        while ((count = in.read(buf)) != -1) {
            throwWhenInterrupted();
            out.write(buf, 0, count);
        }
    }

    private static void throwWhenInterrupted() throws InterruptedException {
        // Thread.interrupted also clears the flag, so the exception is the only record of the
        // interrupt.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }
}
