/*
 * Wraps a GitFs and keeps the shared cache keys in step with git operations. cacheControl names
 * the commit or branch whose cached file data is current, and commitCacheControl keys the cached
 * commit list. seek and setBranch set these keys. merge, rebase, pull, commit and reset clear the
 * commit key, so the next listCommits reloads. Directory trees handed out by getDirectory register
 * as listeners, and merge, rebase and pull tell them to clear their stores for the current key.
 */
package io.github.callazo.gitSql.cache;

import io.github.callazo.gitSql.git.BranchHead;
import io.github.callazo.gitSql.git.Change;
import io.github.callazo.gitSql.git.Commit;
import io.github.callazo.gitSql.git.GitFs;
import io.github.callazo.gitSql.git.Versions;
import io.github.zebin.javabash.sandbox.DirectoryTree;

import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

public class GitFsCacheProxy implements GitFs {

     private final AtomicReference<String> cacheControl;
     private final AtomicReference<String> commitCacheControl;
     private final Map<String, String> branchCache;
     private final Map<String, List<Commit>> commitCache;

     private final List<GitEventListener> listeners = new LinkedList<>();

     private final GitFs gfs;

     public GitFsCacheProxy(
        GitFs gfs,
        AtomicReference<String> cacheControl, 
        AtomicReference<String> commitCacheControl,
        Map<String,String> branchCache, 
        Map<String, List<Commit>> commitCache
    ) {
        this.gfs = gfs;
        this.cacheControl = cacheControl;
        this.commitCacheControl = commitCacheControl;
        this.branchCache = branchCache;
        this.commitCache = commitCache;
    }

    public static GitFsCacheProxy cachedProxy(GitFs gfs, AtomicReference<String> cacheControl) {

        Map<String, List<Commit>> commitCache = new HashMap<>();
        AtomicReference<String> commitCacheControl = new AtomicReference<>(null);
        Map<String,String> branchCache = new HashMap<>();
        
        return new GitFsCacheProxy(gfs, cacheControl, commitCacheControl, branchCache, commitCache);
    }

    public void addListener(GitEventListener listener) {
         this.listeners.add(listener);
     }

    @Override
    public Versions seek(String commit) {
        var seek = gfs.seek(commit);
        cacheControl.set(commit);
        commitCacheControl.set(commit);
        branchCache.remove("branch");
        return seek;
    }

    @Override
    public void setBranch(String branchName) {
        // The branch name becomes the file-cache key. The commit key is cleared because the branch
        // head is only learned by the next listCommits.
        gfs.setBranch(branchName);
        cacheControl.set(branchName);
        commitCacheControl.set(null);
        branchCache.put("branch", branchName);


    }

    @Override
    public void merge(String hash) {
        gfs.merge(hash);
        // Listeners clear the stores of the key that is still current, since merge leaves
        // cacheControl unchanged.
        listeners.forEach(cl -> cl.call("clear"));
        commitCacheControl.set(null);
    }

    @Override
    public void rebase(String ontoBranch, String fromBranch, String branch) {
        gfs.rebase(ontoBranch, fromBranch, branch);
        listeners.forEach(cl -> cl.call("clear"));
        commitCacheControl.set(null);
    }

    @Override
    public void copy(String sourceBranch, String destBranch) {
        gfs.copy(sourceBranch, destBranch);
    }

    @Override
    public Stream<BranchHead> listBranches() {
        return gfs.listBranches();
    }

    @Override
    public Optional<String> getBranch() {
        // computeIfAbsent stores nothing when the delegate returns no branch, so that case is
        // looked up again on every call.
        return Optional.ofNullable(branchCache.computeIfAbsent("branch", br -> gfs.getBranch().orElse(null)));
    }

    @Override
    public Stream<Commit> listCommits() {
        AtomicReference<List<Commit>> commits = new AtomicReference<>();

        if (commitCacheControl.get() == null) {
            commits.set(gfs.listCommits().toList());
            // The head commit hash becomes the cache key. An empty commit list has no key and
            // is not cached.
            if (commits.get().isEmpty()) {
                return Stream.empty();
            }
            commitCacheControl.set(commits.get().get(0).getHash());
        }
        
        // A list loaded just above is stored under its new key without a second delegate call.
        // When the key was already set, as after seek, the delegate is called only if that key has
        // no entry. For example, after seek of abc, the first call lists commits from the delegate
        // and caches them under abc.
        return commitCache.computeIfAbsent(commitCacheControl.get(), cc -> {
            if (commits.get() == null) {
                return gfs.listCommits().toList();
            } else {
                return commits.get();
            }
        }).stream();
    }

    @Override
    public boolean contains(String hash) {
        return gfs.contains(hash);
    }

    @Override
    public Stream<? extends Change> getChanges(String hashFrom) {
        return gfs.getChanges(hashFrom);
    }

    @Override
    public Stream<? extends Change> getChanges(String hashFrom, String hashTo) {
        return gfs.getChanges(hashFrom, hashTo);
    }

    @Override
    public Instant getTimestamp() {
        return gfs.getTimestamp();
    }

    @Override
    public void pull() {
        gfs.pull();
        commitCacheControl.set(null);
        listeners.forEach(cl -> cl.call("clear"));
    }

    @Override
    public void push() {
        gfs.push();
    }

    @Override
    public void push(boolean isForce) {
        gfs.push(isForce);
    }

    @Override
    public void setOrigin(String origin) {
        gfs.setOrigin(origin);
    }

    @Override
    public Optional<String> getOrigin() {
        return gfs.getOrigin();
    }

    @Override
    public void fetch() {
        gfs.fetch();
    }

    @Override
    public void setUpstream(String local, String origin) {
        gfs.setUpstream(local, origin);
    }

    @Override
    public Optional<String> getUpstream(String local) {
        return gfs.getUpstream(local);
    }

    @Override
    public void reset() {
        // Both keys are cleared before the delegate runs, so file caches fall back to throwaway
        // stores until the next seek or setBranch.
        this.cacheControl.set(null);
        this.commitCacheControl.set(null);
        gfs.reset();
    }

    @Override
    public void commit() {
        this.commitCacheControl.set(null);
        gfs.commit();

    }

    @Override
    public Path getRoot() {
        return gfs.getRoot();
    }

    @Override
    public DirectoryTree getDirectory() {
        // Each call builds a new proxy with empty maps that shares cacheControl and adds it to the
        // listeners, so trees from separate calls do not share cached entries.
        DirectoryTreeCacheProxy dt = DirectoryTreeCacheProxy.cachedProxy(gfs.getDirectory(), cacheControl);

        this.addListener(dt);

        return dt;
    }

    @Override
    public void close() throws Exception {
        gfs.close();
    }
    
}
