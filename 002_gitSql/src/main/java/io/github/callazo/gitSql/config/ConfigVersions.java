/*
 * Serves configuration history from a git repository, using GitAPI for versions and ConfigTree to
 * read the checked-out files. Versioned reads go through getHistorical, which checks out the
 * requested commit, runs a ConfigTree read and then restores the branch. setProperty and
 * deleteProperty edit the working tree directly, and commit and push publish those edits.
 * getOffset, rebase and merge delegate to the RequestTree with the current branch name, so rt must
 * be set by the three-argument constructor or by setRt before they are called.
 */
package io.github.callazo.gitSql.config;

import io.github.callazo.gitSql.git.GitAPI;
import io.github.zebin.javabash.sandbox.PosixPath;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConfigVersions implements ConfigHistory, AutoCloseable {
    public static final String IO_GITHUB_VEZUVIO = "io.github.vezuvio";
    public static final long DEFAULT_LOCK_TIMEOUT_SEC = 3600;
    private final GitAPI vc;
    private final ConfigTree ct;
    /**
     * Null when the object is built with the two-argument constructor.
     */
    private RequestTree rt;

    public ConfigVersions(GitAPI vc, ConfigTree ct) {
        this(vc, ct, null);
    }

    public ConfigVersions(GitAPI vc, ConfigTree ct, RequestTree rt) {
        this.vc = vc;
        this.ct = ct;
        this.rt = rt;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ConfigVersions setRt(RequestTree rt) {
        this.rt = rt;
        return this;
    }

    public void update() {
        vc.fetch();
        vc.pull();
    }

    public void commit() {
        vc.commit();
    }

    public void push() {
        vc.push();
    }

    public GitAPI getGitAPI() {
        return vc;
    }

    public String getOffset(String baseBranch) {
        return rt.getOffset(vc.getBranch().get(), baseBranch);
    }

    public void rebase(String fromBaseBranch, String toBaseBranch) {
        rt.rebase(fromBaseBranch, vc.getBranch().get(), toBaseBranch);
    }

    public void merge(String destbranch) {
        // Uses the hash from topVersion, which throws NoSuchElementException when listVersions is
        // empty.
        rt.merge(destbranch, vc.getBranch().get(), topVersion().get().getVersionHash());
    }

    @Override
    public String getEffectiveProperty(String versionId, PosixPath leaf, String key) {
        return getHistorical(versionId, () -> ct.getEffectiveProperty(leaf, key));
    }

    @Override
    public Set<Map.Entry<PosixPath, String>> getExplodedPropertyKeys(String versionId) {
        // Inside the checkout, every leaf contributes one (leaf, key) pair per effective key,
        // inherited keys included.
        return getHistorical(versionId, () -> ct.getLeafs()
                .flatMap(this::flattenEffectiveProperties)
                .collect(Collectors.toSet()));
    }

    private Stream<Map.Entry<PosixPath, String>> flattenEffectiveProperties(PosixPath leaf) {
        // Uses the overload without a version, so it reads whatever getHistorical currently has
        // checked out.
        return getEffectivePropertyKeys(leaf).stream()
                .map(k -> new AbstractMap.SimpleEntry<>(leaf, k));
    }

    public Optional<String> setProperty(PosixPath leaf, String key, String value) {
        return ct.setProperty(leaf, key, value);
    }

    public Optional<String> deleteProperty(PosixPath leaf, String key) {
        return ct.deleteProperty(leaf, key);
    }

    public String getEffectiveProperty(PosixPath leaf, String key) {
        return ct.getEffectiveProperty(leaf, key);
    }

    /**
     * Reads the current working tree without any checkout.
     */
    public Set<String> getEffectivePropertyKeys(PosixPath leaf) {
        return ct.getEffectiveProperties(leaf).keySet();
    }

    // checks out the given version unless it is the latest commit, runs exec, then restores the branch
    private <T> T getHistorical(String versionId, Supplier<T> exec) {
        String branch = vc.getBranch().get();
        // The fast path compares the requested version with the first commit listCommits returns.
        // On a match, exec runs on the working tree as it stands, with no seek or reset.
        if(!versionId.equals(vc.listCommits().findFirst().get().getHash())) {
            try {
                vc.seek(versionId);
                return exec.get();
            } finally {
                // Placing this in finally restores the branch even when exec throws, so a failed
                // read does not leave the repository on the historical commit.
                vc.reset();
                vc.setBranch(branch);
            }
        } else {
            return exec.get();
        }
    }

    @Override
    public Map<String, String> getEffectiveState(String versionId, PosixPath leaf) {
        // The key lookup and each value lookup pass through getHistorical again with the same
        // versionId. Every lookup therefore repeats the version check and, for an older version,
        // does its own seek and restore.
        return getHistorical(versionId,
                () -> ct.getDirectory().setupDir(
                        () -> {
                            return getEffectivePropertyKeys(versionId, leaf)
                                    .stream()
                                    .collect(
                                            Collectors.toMap(
                                                    k -> k,
                                                    k -> getEffectiveProperty(versionId, leaf, k)));
                        }
                ));
    }

    /**
     * Returns only the leaf's own file at that version, as ConfigTree.getProperties does.
     */
    public Map<String, String> getProperties(String versionId, PosixPath pathOrKey) {
        return getHistorical(versionId,
                () -> ct.getDirectory().setupDir(
                        () -> {
                            return ct.getProperties(pathOrKey);
                        }
                ));
    }


    @Override
    public Map<Map.Entry<PosixPath, String>, String> getProperties(String versionId) {
        return getHistorical(versionId,
                () -> ct.getDirectory().setupDir(
                        () -> {
                            // Keys are (leaf, key) pairs and values come only from each leaf's own
                            // file, so inherited values are absent here, unlike in
                            // getExplodedState.
                            return ct.getLeafs()
                                    .flatMap(lf -> ct.getProperties(lf)
                                            .entrySet()
                                            .stream()
                                            .map(pr -> new AbstractMap.SimpleEntry<>(
                                                    new AbstractMap.SimpleEntry<>(lf, pr.getKey()),
                                                    pr.getValue())))
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                        }
                ));
    }

    @Override
    public Set<PosixPath> getExplodedLeafChanges(String from, String to) {
        log.debug("Getting exploded leaf changes...");
        // Maps each (leaf, key) change onto its leaf: changes to (a, x), (a, y) and (b, z) give
        // {a, b}.
        Set<PosixPath> changesExploded = getExplodedChanges(from, to).keySet().stream()
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        log.debug("Getting exploded leaf changes...Finished!");
        return changesExploded;
    }

    @Override
    public Map<Map.Entry<PosixPath, String>, String> getExplodedState(String versionId) {
        return ct.getDirectory().setupDir(() -> {
            log.debug("Getting exploded state...");
            Map<Map.Entry<PosixPath, String>, String> historical = getHistorical(versionId, () -> {
                log.debug("Getting exploded property keys...");
                Set<Map.Entry<PosixPath, String>> propertyKeys = getExplodedPropertyKeys(versionId);
                log.debug("Getting exploded property keys...Finished!");
                log.debug("Getting effective state...");
                // Collectors.toMap rejects null values, so pairs with no value are filtered out
                // before collecting.
                Map<Map.Entry<PosixPath, String>, String> effState = propertyKeys.stream()
                        .map(
                                k -> {
                                    // getEffectiveState is recomputed for each pair, so a leaf
                                    // with n keys has its whole state read n times.
                                    String s = getEffectiveState(versionId, k.getKey()).get(k.getValue());
                                    return new AbstractMap.SimpleEntry<>(k, s);
                                }
                        )
                        .filter(e -> e.getValue() != null)
                        .collect(
                                Collectors.toMap(
                                        AbstractMap.SimpleEntry::getKey,
                                        AbstractMap.SimpleEntry::getValue
                                )
                        );
                log.debug("Getting effective state...Finished!");
                return effState;
            });
            log.debug("Getting exploded state...Finished!");
            return historical;
        });

    }

    @Override
    public Set<String> getEffectivePropertyKeys(String versionId, PosixPath leaf) {
        return getHistorical(versionId,
                () -> ct.getEffectiveProperties(leaf).keySet()
        );
    }

    @Override
    public Map<String, String> getEffectiveProperties(String versionId, PosixPath leaf) {
        return getHistorical(versionId,
                () -> ct.getEffectiveProperties(leaf)
        );
    }

    public Stream<PosixPath> getLeafs() {
        return ct.getLeafs();
    }

    @Override
    public Stream<PropertiesVersion> listVersions() {
        // Versions follow the order of listCommits, whose first entry getHistorical treats as the
        // current commit.
        return vc.listCommits().map(c -> PropertiesVersion.builder()
                .versionHash(c.getHash())
                .createdEpochSec(toEpochSeconds(c.getTimestamp()))
                .build()
        );
    }

    public static long toEpochSeconds(String timestamp) {
        // ISO_DATE_TIME accepts an optional offset or zone, but Instant.from throws
        // DateTimeException when the text has neither. Dividing milliseconds by 1000 drops the
        // sub-second part.
        return Instant.from(DateTimeFormatter.ISO_DATE_TIME.parse(timestamp)).toEpochMilli() / 1000;
    }

    public static long getNowEpochSec() {
        return Instant.now().getEpochSecond();
    }

    @Override
    public void close() throws Exception {

    }
}
