/*
 * Static helpers that read and write YAML, JSON and plain text through Readers and Writers, and
 * walk or delete directory trees. Every reader is first drained into one string by loadFile, which
 * joins lines with the platform separator, and the string is then parsed. Checked IO and parse
 * errors are rethrown as RuntimeException. dumpYaml leaves out null bean properties, so dumped
 * files hold only the fields that are set. tVerse walks a directory depth-first in an order the
 * caller supplies, and a callback decides whether to descend into an entry or stop at that level.
 */
package io.github.callazo.gitSql;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public interface FileSystemUtils extends AutoCloseable {

    static <T> T loadYaml(Reader reader, Class<T> clazz) {
        LoaderOptions loaderOptions = new LoaderOptions();
        Tag rootTag = new Tag(clazz);
        // The tag inspector accepts only the tag of the requested class, so explicit global tags
        // that name any other class are refused while loading.
        loaderOptions.setTagInspector(tag -> tag.equals(rootTag));
        Representer representer = new Representer(new DumperOptions());
        // The Yaml built below hands this PropertyUtils to the Constructor, so YAML keys with no
        // matching bean property are skipped instead of failing the load.
        representer.getPropertyUtils().setSkipMissingProperties(true);
        Yaml yaml = new Yaml(new Constructor(clazz, loaderOptions), representer);
        String contents = loadFile(reader);
        // Blank input becomes a one-key document, so the loader builds an empty instance of clazz
        // instead of returning null; the key f is dropped as a missing property unless clazz has
        // one by that name.
        return yaml.load(contents.isBlank() ? "f: null" : contents);
    }

    private static String loadFile(Reader reader) {
        String contents;
        try(
            BufferedReader br = new BufferedReader(reader);)
        {
            // Joining drops the trailing newline and turns CRLF input into the platform separator;
            // closing the BufferedReader also closes the caller's reader.
            contents = br.lines().collect(Collectors.joining(System.lineSeparator()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return contents;
    }

    private static Representer getIgnoreNullsRepresenter(DumperOptions dumperOptions) {
        return new Representer(dumperOptions) {
            @Override
            protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue, Tag customTag) {
                // Returning null from this override makes SnakeYAML omit the property entirely, so
                // no "key: null" entries are written.
                if (propertyValue==null) {
                    return null;
                }
                else {
                    return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
                }
            }
        };
    }

    static <T> void dumpYaml(T meta, Writer dest) {
        final DumperOptions dumperOptions = new DumperOptions();
        Yaml yaml = new Yaml(getIgnoreNullsRepresenter(dumperOptions));

        // Closing the BufferedWriter also closes the caller's dest, so dest cannot be written
        // again after this call.
        try(
            BufferedWriter bw = new BufferedWriter(dest);
            ) {
            yaml.dump(meta, bw);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static <T> T readJson(Reader reader, TypeReference<T> typeReference) {
        String json = loadFile(reader);
        // Unknown JSON fields are ignored, so the target type may model only part of the document.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            return mapper.readValue(json, typeReference);
        } catch (JsonMappingException e) {
            throw new RuntimeException(e);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    static Stream<String> readLines(Reader reader) {
        // The reader is fully read and closed before the stream is returned, so the stream holds
        // no open resource.
        return loadFile(reader).lines();
    }

    static <T> Reader toJson(T value) {
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            // The whole value is serialised in memory, and the returned reader yields its UTF-8
            // text, which is suited to pipe or to the YAML and JSON loaders.
            String json = mapper.writeValueAsString(value);
            return new InputStreamReader(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    static void pipe(Reader source, Writer dest) {
        try(final BufferedWriter bw = new BufferedWriter(dest);
            final BufferedReader br = new BufferedReader(source))
        {
            // Each line is written followed by the platform newline, so a non-empty output always
            // ends with a newline; IOException is wrapped inside the lambda because forEach cannot
            // throw checked exceptions.
            br.lines().forEach(cLine -> {
                try {
                    bw.write(cLine);
                    bw.newLine();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void deleteRecursively(Path root) {
        try (Stream<Path> walk = Files.walk(root)) {
            // A path sorts after its own prefix, so reversed order visits children before parents
            // and each directory is empty when deleted; the first failed delete throws and leaves
            // earlier deletions in place.
            walk.sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .forEach(f -> {
                    if (!f.delete()) throw new RuntimeException("Could not delete " + f);
                });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static Comparator<Path> filesFirst() {
        return (o1, o2) -> {
            int f1 = Files.isRegularFile(o1) ? 1 : 0;
            int f2 = Files.isRegularFile(o2) ? 1 : 0;
            // Regular files sort first: for o1 a file (1) and o2 a directory (0), 0 - 1 = -1 puts
            // o1 ahead.
            return f2 - f1;
        };
    }

    /**
     * Entries are visited in post-order: sayBye runs for a subdirectory only after its contents,
     * never for files or for dir itself. If needContinue returns false for any entry, the
     * remaining siblings at that level are skipped, and the parent level carries on. If dir is not
     * a directory, nothing happens.
     */
    static void tVerse(
        Path dir,
        Function<Path, Boolean> needContinue,
        Consumer<Path> sayBye,
        Comparator<Path> sorting)
    {
        if(Files.isDirectory(dir)) {
            try {
                List<Path> sorted;
                try (
                    Stream<Path> fList = Files.list(dir);
                )  {
                    // The listing is collected before the loop, so the directory stream is closed
                    // before recursion and before callbacks run.
                    sorted = fList.sorted(sorting).toList();
                }
                for(Path cFile : sorted) {
                    Boolean isContinue = needContinue.apply(cFile);
                    if(Files.isDirectory(cFile) && isContinue) {
                        tVerse(cFile, needContinue, sayBye, sorting);
                        sayBye.accept(cFile);
                    } else if(!isContinue) break;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
