package io.github.zebin.javabash.sandbox;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Stand-in for the outside library io.github.zebin.javabash: a POSIX path, absolute or relative,
 * compared by value.
 */
public final class PosixPath {
    private final boolean absolute;
    private final List<String> names;

    private PosixPath(boolean absolute, List<String> names) {
        this.absolute = absolute;
        this.names = List.copyOf(names);
    }

    public static PosixPath of(Path path) {
        return ofPosix(path.toString().replace('\\', '/'));
    }

    /**
     * "" is the empty relative path; empty and "." names are dropped.
     */
    public static PosixPath ofPosix(String path) {
        return new PosixPath(path.startsWith("/"), Arrays.stream(path.split("/"))
                .filter(n -> !n.isEmpty() && !n.equals("."))
                .toList());
    }

    public PosixPath climb(PosixPath relative) {
        List<String> joined = new ArrayList<>(names);
        joined.addAll(relative.names);
        return new PosixPath(absolute, joined);
    }

    public PosixPath climb(String name) {
        return climb(ofPosix(name));
    }

    /**
     * The parent; the root and the empty path stay as they are.
     */
    public PosixPath descend() {
        return names.isEmpty() ? this : new PosixPath(absolute, names.subList(0, names.size() - 1));
    }

    public String getEnd() {
        return names.isEmpty() ? "" : names.get(names.size() - 1);
    }

    public int length() {
        return names.size();
    }

    /**
     * From the root down to this path, root first.
     */
    public Stream<PosixPath> streamClimbing() {
        return IntStream.rangeClosed(0, names.size()).mapToObj(i -> new PosixPath(absolute, names.subList(0, i)));
    }

    /**
     * From this path up to the root.
     */
    public Stream<PosixPath> streamDescending() {
        return IntStream.rangeClosed(0, names.size()).mapToObj(i -> new PosixPath(absolute, names.subList(0, names.size() - i)));
    }

    public boolean startsWith(PosixPath prefix) {
        return absolute == prefix.absolute
                && names.size() >= prefix.names.size()
                && names.subList(0, prefix.names.size()).equals(prefix.names);
    }

    public boolean isAbsolute() {
        return absolute;
    }

    public Path toPath() {
        return Path.of(toString());
    }

    @Override
    public String toString() {
        return (absolute ? "/" : "") + String.join("/", names);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PosixPath)) return false;
        PosixPath that = (PosixPath) o;
        return absolute == that.absolute && names.equals(that.names);
    }

    @Override
    public int hashCode() {
        return Objects.hash(absolute, names);
    }
}
