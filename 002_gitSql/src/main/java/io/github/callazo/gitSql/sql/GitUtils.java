/*
 * Picks which commits of a data set to sample for a time range: rangeSplit cuts the range into
 * eleven evenly spaced instants, and getPoints maps each instant to its nearest commit by walking
 * the reversed commit list once with a two-commit window.
 */
package io.github.callazo.gitSql.sql;

import io.github.callazo.gitSql.git.Commit;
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

    public static <E> List<E> reversed(List<E> col) {
        ArrayList<E> es = new ArrayList<>(col);
        Collections.reverse(es);
        return es;
    }

    /**
     * Needs at least two commits, otherwise next() throws NoSuchElementException. The window only
     * moves forward, so picks are nearest only when the reversed list runs in the same time order
     * as the points. Example: commits at 0, 40 and 100 ms and point 50: distances 50 and 10 move
     * the window to 40 and 100, distances 10 and 50 stop it, and 40 is picked.
     */
    public static Stream<Commit> getPoints(VersionedFiles cDataSet, Instant from, Instant to) {
        List<Commit> foundPoints = new LinkedList<>();

        Iterator<? extends Commit> commitsAll = reversed(cDataSet.getSource().listCommits().collect(Collectors.toList())).iterator();
        List<Instant> points = rangeSplit(from, to).toList();

        Commit cCommitPrev = commitsAll.next();
        Commit cCommitAfter = commitsAll.next();

        Set<Commit> commits = new HashSet<>();
        for (Instant cPoint : points) {
            long distPrev = getMilliDistance(cCommitPrev.getTimestampInstant(), cPoint);
            long distAfter = getMilliDistance(cCommitAfter.getTimestampInstant(), cPoint);
            while (distPrev > distAfter && commitsAll.hasNext()) {
                cCommitPrev = cCommitAfter;
                cCommitAfter = commitsAll.next();

                distPrev = getMilliDistance(cCommitPrev.getTimestampInstant(), cPoint);
                distAfter = getMilliDistance(cCommitAfter.getTimestampInstant(), cPoint);
            }

            // A tie goes to the later commit of the window. The set keeps each commit once, in
            // order of first pick, so fewer than eleven commits can come back.
            Commit bestHit = distPrev < distAfter ? cCommitPrev : cCommitAfter;
            if (commits.add(bestHit)) {
                foundPoints.add(bestHit);
            }
        }

        return foundPoints.stream();
    }

    static long getMilliDelta(final Instant start, final Instant finish) {
        return finish.toEpochMilli() - start.toEpochMilli();
    }

    private static long getMilliDistance(final Instant a, final Instant b) {
        return Math.abs(getMilliDelta(a, b));
    }

    public static Stream<Instant> rangeSplit(final Instant from, final Instant to) {
        long milliDelta = getMilliDelta(from, to);
        final int TIME_PIECES = 10;
        // Integer division drops the remainder: 0 to 1005 ms gives step 100 and points 0, 100,
        // ..., 1000, so the last point can fall short of to. A range under 10 ms gives step 0 and
        // eleven copies of from; a reversed range steps backwards.
        long step = milliDelta / TIME_PIECES;
        return Stream.iterate(from, i -> i.plusMillis(step)).limit(TIME_PIECES + 1);
    }
}
