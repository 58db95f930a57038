/*
 * Declares locking per leaf path. unLock also takes the lockId of a LeafLock, which records the
 * executor, the lock id and the time it was obtained in epoch seconds.
 */
package io.github.callazo.gitSql.config;

import io.github.zebin.javabash.sandbox.PosixPath;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

public interface PathMonitor {

    LeafLock getLock(PosixPath leaf);

    boolean unLock(PosixPath leaf, String lockId);

    LeafLock tryLock(PosixPath leaf);

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    class LeafLock {
        public String executorId;
        public String lockId;
        public Long obtainedEpochSec;
    }
}
