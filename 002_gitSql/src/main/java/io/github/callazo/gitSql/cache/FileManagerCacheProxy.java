/*
 * Caches an AllFileManager's file contents, existence checks and directory listings, keyed by
 * absolute path, and forwards changes to it after dropping the entries they would make stale. The
 * stores are held per cacheControl value. A null value yields throwaway maps, so nothing is kept,
 * and a clear event removes the stores for the current key. Relative paths are made absolute
 * against a cached working directory, so changes of directory must go through go and goUp here to
 * keep that directory and the cache keys in step.
 */
package io.github.callazo.gitSql.cache;

import io.github.zebin.javabash.process.TextTerminal;
import io.github.zebin.javabash.sandbox.AllFileManager;
import io.github.zebin.javabash.sandbox.PosixPath;

import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class FileManagerCacheProxy implements AllFileManager, GitEventListener {
    private final AtomicReference<String> cacheControl;
    private final Map<String, FileManagerCache> caches;
    private final Map<String, FileReadCache> readCaches;
    private final Map<String, LsCache> lsCache;
    /**
     * Cached working directory. It is set lazily by getCurrent and updated by go and goUp.
     */
    private PosixPath cur;

    private final AllFileManager fm;

    public static FileManagerCacheProxy cachedProxy(AllFileManager delegate, AtomicReference<String> cacheControl) {
        Map<String, FileManagerCache> fmCache = new HashMap<>();
        Map<String, FileReadCache> readCaches = new HashMap<>();
        Map<String, LsCache> lsCache = new HashMap<>();

        return new FileManagerCacheProxy(delegate, cacheControl, fmCache, readCaches, lsCache);
    }

    @Override
    public void call(String event) {
        if (event.equals("clear")) {
            readCaches.remove(cacheControl.get());
            caches.remove(cacheControl.get());
            lsCache.remove(cacheControl.get());
}
}    

    @Override
    public TextTerminal getTerminal() {
        return fm.getTerminal();
    }

    /**
     * One store per cache key. Each map records the delegate's answer for a path from the matching
     * exists call.
     */
    public static class FileManagerCache {
        Map<PosixPath, Boolean> sockets = new HashMap<>();
        Map<PosixPath, Boolean> files = new HashMap<>();
        Map<PosixPath, Boolean> dirs = new HashMap<>();
    }

    public static class FileReadCache {
        Map<PosixPath, String> files = new HashMap<>();
    }

    public static class LsCache {
        Map<PosixPath, List<PosixPath>> files = new HashMap<>();
    }

    public FileManagerCacheProxy(AllFileManager delegate,
            AtomicReference<String> cacheControl,
            Map<String, FileManagerCache> caches,
            Map<String, FileReadCache> readCaches,
            Map<String, LsCache> lsCache) {
        this.cacheControl = cacheControl;
        this.caches = caches;
        this.readCaches = readCaches;
        this.lsCache = lsCache;
        this.fm = delegate;
    }


    private void dropDir(PosixPath d) {
        getDirsCache().remove(d);
        getLsCache().remove(d);
    }

    private void dropFile(PosixPath d) {
        getReadCache().remove(d);
        getFilesCache().remove(d);
        getSocketsCache().remove(d);
        // Creating or removing the file changes the listings of the folders above it.
        d.streamDescending().forEach(getLsCache()::remove);
    }

    private Map<PosixPath, Boolean> getDirsCache() {
        return getCache().dirs;
    }

    private Map<PosixPath, Boolean> getFilesCache() {
        return getCache().files;
    }
    private Map<PosixPath, Boolean> getSocketsCache() {
        return getCache().sockets;
    }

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
    public String read(PosixPath pp) {

        // The key is the absolute path, but the delegate gets pp unchanged, so it resolves a
        // relative path against its own working directory.
        return getReadCache().computeIfAbsent(getAbs(pp), p -> fm.read(pp));
    }

    public List<PosixPath> list() {
        return List.of();
    }

    @Override
    public PosixPath getCurrent() {
        // The working directory is fetched from the delegate once and then served from cur.
        if (cur == null) {
            cur = fm.getCurrent();
            return cur;
        } else {
            return cur;
        }
    }

    @Override
    public PosixPath goUp() {
        return cur = fm.goUp();
    }

    @Override
    public PosixPath go(PosixPath path) {
        // Going to the directory already cached as current skips the delegate. While cur is still
        // null the path never matches, so the first go always reaches the delegate.
        if (path.equals(cur)) {
            return path;
        }

        cur = fm.go(path);

        return cur;
    }

    @Override
    public PosixPath makeDir(PosixPath newDir) {
        // If the directory is known or found to exist, the delegate is not called and the absolute
        // path is returned. Otherwise the cached isDir entries and listings of the new directory
        // and its ancestors are dropped, because creating it can make all of them stale.
        if (dirExists(newDir)) {
            return getAbs(newDir);
        }
        getAbs(newDir).streamDescending().forEach(this::dropDir);
        return fm.makeDir(newDir);
    }

    @Override
    public PosixPath makeFile(PosixPath newDir) {
        // makeFile, write, append and removeFile all drop the path's content, file and socket
        // entries and the listings above it before the delegate changes the file.
        dropFile(getAbs(newDir));
        return fm.makeFile(newDir);
    }

    @Override
    public Writer write(PosixPath pp) {
        dropFile(getAbs(pp));
        return fm.write(pp);
    }

    @Override
    public Writer append(PosixPath pp) {
        dropFile(getAbs(pp));
        return fm.append(pp);
    }

    @Override
    public boolean removeFile(PosixPath file) {
        dropFile(getAbs(file));
        return fm.removeFile(file);
    }

    @Override
    public boolean removeDir(PosixPath path) {
        // getAbs is evaluated again for every key. All entries at or below the directory are
        // dropped before removal, and so are the listings of the folders above it.
        getLsCache().keySet().removeIf(kk -> kk.startsWith(getAbs(path)) || getAbs(path).startsWith(kk));
        getSocketsCache().keySet().removeIf(kk -> kk.startsWith(getAbs(path)));
        getFilesCache().keySet().removeIf(kk -> kk.startsWith(getAbs(path)));
        getReadCache().keySet().removeIf(kk -> kk.startsWith(getAbs(path)));
        getDirsCache().keySet().removeIf(kk -> kk.startsWith(getAbs(path)));
        return fm.removeDir(path);
    }

    @Override
    public boolean dirExists(PosixPath newDir) {

        // Existence checks cache the delegate's answer under the absolute path, false answers
        // included. A path created outside this proxy therefore stays reported as missing until
        // its entry is dropped or cleared.
        return getDirsCache().computeIfAbsent(getAbs(newDir), d -> fm.dirExists(newDir));
    }


    /**
     * Absolute paths pass through unchanged. A relative path is combined with the current
     * directory through climb, so the same relative path maps to different keys after go or goUp.
     */
    private PosixPath getAbs(PosixPath newDir) {
        return newDir.isAbsolute() ? newDir : this.getCurrent().climb(newDir);
    } 

    @Override
    public boolean fileExists(PosixPath newDir) {
        return  getFilesCache().computeIfAbsent(getAbs(newDir), f -> fm.fileExists(newDir));
    }

    @Override
    public boolean socketExists(PosixPath posixPath) {
        return getSocketsCache().computeIfAbsent(getAbs(posixPath), f -> fm.socketExists(posixPath));
    }

    @Override
    public List<PosixPath> list(PosixPath path) {
        // The delegate's list is cached as returned, under the absolute path.
        return getLsCache().computeIfAbsent(getAbs(path), p -> fm.list(path));
    }
    
 }
