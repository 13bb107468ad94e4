/*
 * Declares an image loader that binds each download to a caller-chosen object, along with the
 * callback, memory-cache and connection-factory interfaces it uses. ImageDownloaderBuilder and
 * ImageDownloaderFabric both assemble an ImageDownloaderImpl by setting its fields directly. When
 * no connection factory is supplied, each falls back to one that opens the URL and casts the
 * result to HttpURLConnection.
 */
package bindui.extra;

import android.graphics.Bitmap;

import java.net.HttpURLConnection;
import java.net.URL;

public interface ImageDownloader {

    /**
     * Remove the download and callback for the specific object.
     */
    void removeFromQueue(Object object);

    /**
     * Request download an image and binding with the specific object, calling the callback if its successful downloaded.
     * <p/>
     * This method should be called in the UI thread.
     */
    void requestDownload(Object object, String url, ImageDownloaderCallback callback);

    public static interface ImageDownloaderCallback {
        void complete(Bitmap bm);
    }

    /**
     * Holds decoded bitmaps keyed by URL; a null from get counts as a miss and starts a download.
     */
    public static interface MemoryCache<K, V> {
        V get(K key);

        void put(K key, V value);
    }

    /**
     * Called once per download on a worker thread; the returned connection is read for its content
     * length and body.
     */
    public static interface HttpURLConnectionFactory {
        HttpURLConnection create(URL url) throws Exception;
    }

    public static class ImageDownloaderBuilder {

        private ImageDownloader.HttpURLConnectionFactory connectionFactory;
        private DiskCache diskCache;
        private ImageDownloader.MemoryCache<String, Bitmap> memoryCache;

        public ImageDownloaderBuilder setHttpURLConnectionFactory(ImageDownloader.HttpURLConnectionFactory connectionFactory) {
            this.connectionFactory = connectionFactory;
            return this;
        }

        public ImageDownloaderBuilder setDiskCache(DiskCache diskCache) {
            this.diskCache = diskCache;
            return this;
        }

        public ImageDownloaderBuilder setMemoryCache(ImageDownloader.MemoryCache<String, Bitmap> memoryCache) {
            this.memoryCache = memoryCache;
            return this;
        }

        /**
         * The disk and memory caches are passed on as given, including null. ImageDownloaderImpl
         * calls both without null checks, so both must be set before any download is requested.
         */
        public ImageDownloader build() {
            if (connectionFactory == null) {
                connectionFactory = new ImageDownloader.HttpURLConnectionFactory() {
                    @Override
                    public HttpURLConnection create(URL url) throws Exception {
                        // The cast requires an http or https URL.
                        return (HttpURLConnection) url.openConnection();
                    }
                };
            }
            ImageDownloaderImpl d = new ImageDownloaderImpl();
            d.connectFactory = connectionFactory;
            d.diskCache = diskCache;
            d.memoryCache = memoryCache;
            return d;
        }
    }

    @Deprecated
    public static class ImageDownloaderFabric {
        public static ImageDownloader create(final DiskCache diskCache,
                                             final ImageDownloader.MemoryCache<String, Bitmap> memoryCache) {
            // This is the same default factory that build() uses when none is set.
            return create(new HttpURLConnectionFactory() {
                @Override
                public HttpURLConnection create(URL url) throws Exception {
                    return (HttpURLConnection) url.openConnection();
                }
            }, diskCache, memoryCache);
        }

        public static ImageDownloader create(
                ImageDownloader.HttpURLConnectionFactory connectFactory,
                DiskCache diskCache,
                ImageDownloader.MemoryCache<String, Bitmap> memoryCache) {
            ImageDownloaderImpl d = new ImageDownloaderImpl();
            d.connectFactory = connectFactory;
            d.diskCache = diskCache;
            d.memoryCache = memoryCache;
            return d;
        }
    }
}
