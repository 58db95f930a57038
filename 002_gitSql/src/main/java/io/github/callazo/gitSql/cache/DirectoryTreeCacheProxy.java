/*
 * Caches reads, existence checks and listings of a DirectoryTree, and forwards writes to it after
 * dropping the cached entries they would make stale. Each kind of cache is a map from the current
 * cacheControl value to a per-key store, so changing that value switches to a separate set of
 * entries. A null value gives fresh throwaway maps, so nothing is kept. A clear event removes all
 * three stores for the current key.
 */
package io.github.callazo.gitSql.cache;

import io.github.callazo.gitSql.FileSystemUtils;
import io.github.callazo.gitSql.cache.FileManagerCacheProxy.FileManagerCache;
import io.github.callazo.gitSql.cache.FileManagerCacheProxy.FileReadCache;
import io.github.callazo.gitSql.cache.FileManagerCacheProxy.LsCache;
import io.github.zebin.javabash.sandbox.DirectoryTree;
import io.github.zebin.javabash.sandbox.PosixPath;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryTreeCacheProxy implements DirectoryTree, GitEventListener {
    private static final Logger log = LoggerFactory.getLogger(DirectoryTreeCacheProxy.class);

    private final DirectoryTree dt;
    private final AtomicReference<String> cacheControl;
    private final Map<String, FileManagerCache> caches;
    private final Map<String, FileReadCache> readCaches;
    private final Map<String, LsCache> lsCache;

    public DirectoryTreeCacheProxy(
            DirectoryTree dt,
            AtomicReference<String> cacheControl,
            Map<String, FileManagerCache> caches,
            Map<String, FileReadCache> readCaches,
            Map<String, LsCache> lsCache) {
        this.dt = dt;
        this.cacheControl = cacheControl;
        this.caches = caches;
        this.readCaches = readCaches;
        this.lsCache = lsCache;
    }

    public static DirectoryTreeCacheProxy cachedProxy(DirectoryTree delegate,
            AtomicReference<String> cacheControl) {

        Map<String, FileManagerCache> fmCache = new HashMap<>();
        Map<String, FileReadCache> readCaches = new HashMap<>();
        Map<String, LsCache> lsCache = new HashMap<>();

        return new DirectoryTreeCacheProxy(delegate, cacheControl, fmCache, readCaches,
                lsCache);
    }

    @Override
    public void call(String event) {
        // Only the stores for the key active at the time of the event are removed, and entries
        // cached under other keys survive.
        if (event.equals("clear")) {
            readCaches.remove(cacheControl.get());
            caches.remove(cacheControl.get());
            lsCache.remove(cacheControl.get());
        }
    }

    private void dropDir(PosixPath d) {
        getDirsCache().remove(d);
        getLsCache().remove(d);
    }

    private void dropFile(PosixPath d) {
        getReadCache().remove(d);
        getFilesCache().remove(d);
    }

    private Map<PosixPath, Boolean> getDirsCache() {
        return getCache().dirs;
    }

    private Map<PosixPath, Boolean> getFilesCache() {
        return getCache().files;
    }

    /**
     * With no key set, each call gets a new empty store, so a value computed into it is lost at
     * once and every lookup reaches the delegate.
     */
    private FileManagerCache getCache() {
        if (cacheControl.get() == null) {
            return new FileManagerCache();
        }
        return caches.computeIfAbsent(cacheControl.get(), h -> new FileManagerCache());
    }

    private Map<PosixPath, String> getReadCache() {
        if (cacheControl.get() == null) {
            return new FileReadCache().files;
        }
        return readCaches.computeIfAbsent(cacheControl.get(), h -> new FileReadCache()).files;
    }

    private Map<PosixPath, List<PosixPath>> getLsCache() {
        if (cacheControl.get() == null) {
            return new LsCache().files;
        }
        return lsCache.computeIfAbsent(cacheControl.get(), h -> new LsCache()).files;
    }

    @Override
    public Writer put(PosixPath posixPath) {
        // Every ancestor's isDir entry and listing is dropped, because writing the file can create
        // those directories and adds the file to its folder's listing.
        posixPath.streamDescending().forEach(this::dropDir);
        dropFile(posixPath);
        return dt.put(posixPath);
    }

    /**
     * Drops every cached file, content and isDir entry whose path starts with posixPath, which
     * covers the path and everything below it.
     */
    public boolean delete(PosixPath posixPath) {
        getFilesCache().keySet().removeIf(kk -> kk.startsWith(posixPath));
        getReadCache().keySet().removeIf(kk -> kk.startsWith(posixPath));
        getDirsCache().keySet().removeIf(kk -> kk.startsWith(posixPath));

        return false;
    }

    @Override
    public Writer patch(PosixPath posixPath) {
        posixPath.streamDescending().forEach(this::dropDir);
        dropFile(posixPath);
        return dt.patch(posixPath);
    }

    @Override
    public Reader get(PosixPath posixPath) {

        // The whole file is read once through loadFile and kept as a string. Each call wraps it in
        // a new StringReader, so callers may close their reader without affecting the cache.
        return new StringReader(getReadCache()
                .computeIfAbsent(posixPath, p -> FileSystemUtils.loadFile(dt.get(posixPath))));
    }

    @Override
    public boolean exists(PosixPath posixPath) {
        // The isDir answer is looked up first and reused, so a directory is never also cached as a
        // file: the file entry is true only when the delegate reports that the path exists and it
        // is not a directory.
        var dirExists = getDirsCache().computeIfAbsent(posixPath, d -> dt.isDir(posixPath));

        var fileExists = getFilesCache().computeIfAbsent(posixPath,
                f -> dt.exists(posixPath) && !dirExists);

        return fileExists || dirExists;
    }

    @Override
    public boolean isDir(PosixPath posixPath) {
        return getDirsCache().computeIfAbsent(posixPath, d -> dt.isDir(posixPath));
    }

    @Override
    public Stream<PosixPath> list(PosixPath posixPath) {
        // The delegate's stream is collected into a list before caching, because a stream can be
        // consumed only once. Each call streams the cached list afresh.
        return getLsCache().computeIfAbsent(posixPath,
                p -> dt.list(posixPath).toList()).stream();
    }

    @Override
    public void traverse(PosixPath start, Function<PosixPath, Boolean> sayEnter) {
        // Traversal and setupDir go straight to the delegate without touching the caches.
        dt.traverse(start, sayEnter);
    }

    @Override
    public <T> T setupDir(Supplier<T> result) {
        return dt.setupDir(result);
    }
    
}
