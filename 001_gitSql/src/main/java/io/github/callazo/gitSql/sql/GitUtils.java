/*
 * Picks the commits nearest to evenly spaced instants in a time range. rangeSplit yields 11
 * instants, starting at from and stepping by a tenth of the span. getPoints walks the commits in
 * reverse of their commits-stream order, keeps the closer of two adjacent commits for each
 * instant, and drops repeats.
 */
package io.github.callazo.gitSql.sql;

import io.github.callazo.gitSql.git.VersionControl;
import io.github.callazo.gitSql.git.VersionedFiles;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GitUtils {

    /**
     * Returns a reversed copy and leaves the input list as it is.
     */
    public static <E> List<E> reversed(List<E> col) {
        ArrayList<E> es = new ArrayList<E>(col);
        Collections.reverse(es);
        return es;
    }

    public static Stream<VersionControl.Commit> getPoints(VersionedFiles dataSet, Instant from, Instant to) {
        List<VersionControl.Commit> foundPoints = new LinkedList<>();
        Iterator<? extends VersionControl.Commit> commitsAll = reversed(dataSet.getSource().commits().collect(Collectors.toList())).iterator();
        List<Instant> points = rangeSplit(from, to).toList();
        // Two commits are taken up front, so the source needs at least two.
        VersionControl.Commit cCommitPrev = commitsAll.next();
        VersionControl.Commit cCommitAfter = commitsAll.next();
        Set<VersionControl.Commit> commits = new HashSet<>();
        for (Instant cPoint : points) {
            long distPrev = getMilliDistance(cCommitPrev.getTimestampInstant(), cPoint);
            long distAfter = getMilliDistance(cCommitAfter.getTimestampInstant(), cPoint);
            // The pair only moves forward, never back, as the instants advance.
            while (distPrev > distAfter && commitsAll.hasNext()) {
                cCommitPrev = cCommitAfter;
                cCommitAfter = commitsAll.next();
                distPrev = getMilliDistance(cCommitPrev.getTimestampInstant(), cPoint);
                distAfter = getMilliDistance(cCommitAfter.getTimestampInstant(), cPoint);
            }
            // On equal distance, the later commit in the walk wins.
            VersionControl.Commit bestHit = distPrev < distAfter ? cCommitPrev : cCommitAfter;
            // The set rejects a commit already picked, so each commit appears once, in the order
            // it was first picked.
            if (commits.add(bestHit)) {
                foundPoints.add(bestHit);
            }
        }
        return foundPoints.stream();
    }

    static long getMilliDelta(Instant start, Instant finish) {
        return finish.toEpochMilli() - start.toEpochMilli();
    }

    private static long getMilliDistance(Instant a, Instant b) {
        return Math.abs(getMilliDelta(a, b));
    }

    public static Stream<Instant> rangeSplit(Instant from, Instant to) {
        long milliDelta = GitUtils.getMilliDelta(from, to);
        final int TIME_PIECES = 10;
        // Integer division: from 0 to 1005 ms gives a step of 100 and instants 0, 100, ..., 1000,
        // so the last instant can fall short of to.
        long step = milliDelta/TIME_PIECES;
        return Stream.iterate(from, i -> i.plusMillis(step)).limit(TIME_PIECES+1);
    }

}
