/*
 * Reads and edits conf.properties files spread across a DirectoryTree, treating each directory
 * that holds a regular file of that name as a leaf. getLeafs finds the leaves, and fillProps loads
 * one file into a map. The effective view merges the files along leaf.streamClimbing() into one
 * map, so later files override earlier ones for the same key. setProperty and deleteProperty load
 * a leaf's own file, change one key and rewrite the whole file sorted by key through writeProp.
 */
package io.github.callazo.gitSql.config;

import io.github.zebin.javabash.sandbox.DirectoryTree;
import io.github.zebin.javabash.sandbox.PosixPath;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

public class ConfigTree {
    private final DirectoryTree dt;

    public ConfigTree(DirectoryTree delegate) {
        this.dt = delegate;
    }

    public Stream<PosixPath> getLeafs() {
        List<PosixPath> propLeafs = new LinkedList<>();
        // The callback records a leaf only for the root or for a directory whose own name is not
        // .git, .gradle, .idea or build. A directory with one of those names returns true without
        // being recorded, and the length check keeps getEnd from being reached on the empty root
        // path.
        dt.traverse(PosixPath.ofPosix(""), d -> {
            if(
                    d.length() <= 0 ||
                    !Set.of(".git", ".gradle", ".idea", "build").contains(d.getEnd())
            ) {
                // do not descend below a skipped directory
                if (d.length() > 1 && Set.of(".git", ".gradle", ".idea", "build").contains(d.descend().getEnd())) {
                    return false;
                }
                // A leaf needs a regular file named conf.properties directly in its listing, and a
                // directory of that name does not count.
                boolean hasPropertyMarker = dt.list(d).anyMatch(f -> f.getEnd().equals("conf.properties") && !dt.isDir(f));
                if (hasPropertyMarker) {
                    propLeafs.add(d);
                }
                return true;
            } else {
                return true;
            }
        });
        // Leaves come back in the order traverse visited them.
        return propLeafs.stream();
    }

    /**
     * Reads only the leaf's own file, with nothing merged in from other paths on its climb.
     */
    public Map<String, String> getProperties(PosixPath leaf) {
        Map<String, String> effProps = new HashMap<>();
        fillProps(leaf, effProps);
        return effProps;
    }

    public Map<String, String> getEffectiveProperties(PosixPath leaf) {
        Map<String, String> effProps = new HashMap<>();
        // fillProps writes into one shared map, so when a key appears in several files, the value
        // from the path streamClimbing yields last is kept.
        leaf.streamClimbing().forEach(pp -> fillProps(pp, effProps));
        return effProps;
    }

    private void fillProps(PosixPath leaf, Map<String, String> effProps) {
        // climb appends the file name to the directory path, and a missing file or a directory of
        // that name leaves the map unchanged.
        PosixPath currProp = leaf.climb("conf.properties");
        if(dt.exists(currProp) && !dt.isDir(currProp)) {
            Properties prop = new Properties();
            try {
                try (Reader in = dt.get(currProp)) {
                    prop.load(in);
                }
                prop.stringPropertyNames().forEach(pr -> effProps.put(pr, prop.getProperty(pr)));
            } catch (IOException e) {
                // Wrapping the IOException in an unchecked one lets fillProps be called from the
                // forEach lambda in getEffectiveProperties.
                throw new RuntimeException(e);
            }
        }
    }

    public String getEffectiveProperty(PosixPath leaf, String key) {
        return getEffectiveProperties(leaf).get(key);
    }

    /**
     * Runs inside the tree's setupDir and returns the key's previous value, or empty if the file
     * or the key was absent. The file is rewritten from the loaded entries plus the new one,
     * sorted by key. Example: a file with b=2 and a=1, after setting c=3, holds a=1, b=2, c=3 on
     * separate lines.
     */
    public Optional<String> setProperty(PosixPath leaf, String key, String value) {
        return getDirectory().setupDir(() -> {
            PosixPath currProp = leaf.climb("conf.properties");
            boolean hasFile = dt.exists(currProp) && !dt.isDir(currProp);
            Optional<String> ret = Optional.empty();
            if (hasFile) {
                Properties prop = new Properties();
                try {
                    // The reader is closed before put opens a writer on the same path, so the old
                    // content is fully loaded before it is replaced.
                    try (Reader in = dt.get(currProp)) {
                        prop.load(in);
                    }
                    if (prop.stringPropertyNames().contains(key)) {
                        ret = Optional.ofNullable(prop.getProperty(key));
                    }
                    prop.setProperty(key, value);
                    try (Writer upd = dt.put(currProp)) {
                        prop.entrySet().stream()
                                .sorted(Comparator.comparing(ccc -> ccc.getKey().toString()))
                                .forEach(cc -> {
                                    try {
                                        writeProp(cc.getKey().toString(), cc.getValue().toString(), upd);
                                    } catch (IOException e1) {
                                        throw new RuntimeException(e1);
                                    }
                                });
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // With no existing file, a new one is created holding just this key.
                try (Writer patch = dt.put(currProp)) {
                    writeProp(key, value, patch);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            return ret;
        });
    }

    /**
     * Returns the removed value, or empty when the key or the file was absent. A missing file
     * stays missing, while an existing file is rewritten sorted by key even if the key was not in
     * it.
     */
    public Optional<String> deleteProperty(PosixPath leaf, String key) {
        PosixPath currProp = leaf.climb("conf.properties");
        boolean hasFile = dt.exists(currProp) && !dt.isDir(currProp);
        Optional<String> ret = Optional.empty();
        if (hasFile) {
            Properties prop = new Properties();
            try {
                try (Reader in = dt.get(currProp)) {
                    prop.load(in);
                }
                if (prop.stringPropertyNames().contains(key)) {
                    ret = Optional.ofNullable(prop.getProperty(key));
                }
                try (Writer upd = dt.put(currProp)) {
                    prop.entrySet().stream()
                            .filter(cc -> !cc.getKey().toString().equals(key))
                            .sorted(Comparator.comparing(ccc -> ccc.getKey().toString()))
                            .forEach(cc -> {
                                try {
                                    writeProp(cc.getKey().toString(), cc.getValue().toString(), upd);
                                } catch (IOException e1) {
                                    throw new RuntimeException(e1);
                                }
                            });
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return ret;
    }

    public DirectoryTree getDirectory() {
        return dt;
    }

    /**
     * Writes one key=value line followed by the platform line separator.
     */
    private static void writeProp(String key, String value, Writer patch) throws IOException {
        patch.write(String.format("%s=%s", key, value));
        patch.write(System.lineSeparator());
    }
}
