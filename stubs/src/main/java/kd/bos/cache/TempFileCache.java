/*
 * Stand-in for the platform, not the platform: temporary files offered for download. A saved file
 * gets a download url (with a query string); the host reads the file back by that url.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TempFileCache {
    private static final TempFileCache INSTANCE = new TempFileCache();
    private static final String URL_PREFIX = "tempfile/download.do?id=";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private TempFileCache() {
    }

    public static TempFileCache get() {
        return INSTANCE;
    }

    public String saveAsUrl(String fileName, byte[] content) {
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, content);
        return URL_PREFIX + id + "&name=" + fileName;
    }

    /** Stand-in for the client: the file behind a download url, or null. */
    public byte[] read(String url) {
        if (url == null || !url.startsWith(URL_PREFIX)) {
            return null;
        }
        String id = url.substring(URL_PREFIX.length()).split("&")[0];
        return files.get(id);
    }
}
