/*
 * Describes versioned reads over a tree of property leaves and derives differences between two
 * versions from them. Implementations supply state per version in two forms: for one leaf as key
 * to value, or spread over all leaves as a (leaf, key) pair to value. The default methods feed two
 * such snapshots into diffChanged. listVersions supplies the versions, and its first and last
 * elements back topVersion and bottomVersion.
 */
package io.github.callazo.gitSql.config;

import io.github.zebin.javabash.sandbox.PosixPath;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

public interface ConfigHistory {

    Map<String, String> getEffectiveState(String versionId, PosixPath leaf);

    String getEffectiveProperty(String versionId, PosixPath leaf, String key);

    Set<String> getEffectivePropertyKeys(String versionId, PosixPath leaf);

    Map<String, String> getEffectiveProperties(String versionId, PosixPath leaf);

    Map<Map.Entry<PosixPath, String>, String> getExplodedState(String versionId);

    Set<Map.Entry<PosixPath, String>> getExplodedPropertyKeys(String versionId);

    Map<Map.Entry<PosixPath, String>, String> getProperties(String versionId);

    Set<PosixPath> getExplodedLeafChanges(String from, String to);

    Stream<PropertiesVersion> listVersions();

    /**
     * Takes whatever listVersions yields first, and is empty when there are no versions.
     */
    default Optional<PropertiesVersion> topVersion() {
        return listVersions().findFirst();
    }

    /**
     * Keeps the second argument at each reduction step, so the result is the last element, and the
     * whole stream is consumed to reach it.
     */
    default Optional<PropertiesVersion> bottomVersion() {
        return listVersions().reduce((first, second) -> second);
    }

    /**
     * Builds a Change for every key of right, taking before from left. It then adds (before, null)
     * for keys found only in left, and computeIfAbsent leaves the entries from right untouched.
     * Entries whose before and after are equal, both null included, are dropped. Example: left
     * {a=1, b=2} and right {b=3, c=4} give a:(1,null), b:(2,3), c:(null,4), while a key with the
     * same value on both sides disappears.
     */
    static <K,V> Map<K, Change<V>> diffChanged(Map<K, V> left, Map<K, V> right) {
        Map<K, Change<V>> difference = new HashMap<>();
        right.forEach((pp, v) -> {
            Change<V> change = Change.<V>builder()
                    .before(left.get(pp))
                    .after(right.get(pp)).build();
            difference.put(pp,  change);
        });
        left.forEach((pp, v) -> difference.computeIfAbsent(pp, ppp -> Change.<V>builder().before(left.get(pp)).after(null).build()));
        return difference.entrySet().stream().filter(e -> !Objects.equals(e.getValue().getBefore(), e.getValue().getAfter()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    default Map<String, Change<String>> getEffectiveChanges(PosixPath leaf, String from, String to) {
        return diffChanged(getEffectiveState(from, leaf), getEffectiveState(to, leaf));
    }

    default Map<Map.Entry<PosixPath, String>, Change<String>> getExplodedChanges(String from, String to) {
        return diffChanged(getExplodedState(from), getExplodedState(to));
    }

    default Map<Map.Entry<PosixPath, String>, Change<String>> getChanges(String from, String to) {
        return diffChanged(getProperties(from), getProperties(to));
    }

    @Value
    @NonFinal
    @Builder
    class Change<T> {
        T before;
        T after;
    }

    @Data
    @Builder
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    class PropertiesVersion {
        public String versionHash;
        public Long createdEpochSec;
    }
}
