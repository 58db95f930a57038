/*
 * Static helpers that move text between readers, writers and objects: whole-stream reads, YAML and
 * JSON binding, line piping, and filesystem walking and deletion. loadFile is the base step.
 * loadYaml, readJson and readLines all read the full reader through it, so each of them consumes
 * and closes the reader it is given. IOExceptions and Jackson errors are rethrown as
 * RuntimeException, so callers handle no checked exceptions. tVerse walks a directory tree depth
 * first and orders each level with a comparator such as filesFirst.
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


    public static <T> T loadYaml(Reader reader, Class<T> clazz) {

        LoaderOptions loaderOptions = new LoaderOptions();

        Tag rootTag = new Tag(clazz);
        // The tag inspector accepts only the global tag that names clazz, so YAML that tags any
        // other class is refused.
        loaderOptions.setTagInspector(tag -> tag.equals(rootTag));
        
        Representer representer = new Representer(new DumperOptions());
        representer.getPropertyUtils().setSkipMissingProperties(true);

        Yaml yaml = new Yaml(new Constructor(clazz, loaderOptions), representer);

        var contents = FileSystemUtils.loadFile(reader);

        // Blank input becomes a one-key mapping, so load still builds a clazz instance instead of
        // returning null. The skip-missing setting above lets that key, and any other key without
        // a matching property, be ignored.
        return yaml.load(contents.isBlank()?"f: null":contents);
    }

    /**
     * Joins lines with the platform separator, so line endings are normalized and a trailing
     * newline is dropped: an input of a, CRLF, b, LF becomes a, separator, b. The reader is closed
     * on return.
     */
    public static String loadFile(Reader reader) {
        try(BufferedReader br = new BufferedReader(reader)) {
            return
               br.lines()
                 .collect(
                    Collectors.joining(System.lineSeparator())
                 );
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    private static Representer getIgnoreNullsRepresenter(DumperOptions dumperOptions) {
        return new Representer(dumperOptions) {
            @Override
            protected NodeTuple representJavaBeanProperty(Object javaBean, Property property,
                    Object propertyValue, Tag customTag) {
                if (propertyValue == null) {
                    // A null tuple leaves the property out, so null fields are not written as key:
                    // null.
                    return null;
                } else {
                    return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
                }
            }
        };
    }
    

    public static <T> void dumpYaml(T meta, Writer dest) {

        DumperOptions op = new DumperOptions();

        Yaml yaml = new Yaml(getIgnoreNullsRepresenter(op));
        
        // dest is closed once the dump finishes.
        try(BufferedWriter bw = new BufferedWriter(dest)) {
            yaml.dump(meta, bw);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T readJson(Reader reader, TypeReference<T> typeReference) {

        var json = loadFile(reader);

        // Keys with no matching property are ignored instead of failing the read.
        ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        
        try {

            return mapper.readValue(json, typeReference);

        } catch (JsonMappingException e) {
            throw new RuntimeException(e);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }



    public static Stream<String> readLines(Reader reader) {
        return loadFile(reader).lines();
    }

    /**
     * Returns the JSON as a reader over UTF-8 bytes, decoded as UTF-8.
     */
    public static <T> Reader toJson(T value) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            String json = mapper.writeValueAsString(value);
            return new InputStreamReader(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
    
    /*  
     *  Поток источника перекачиваем в поток приемника
     */
    public static void pipe(Reader source, Writer dest) {
        // Every line is written with newLine, so the output uses the platform separator and always
        // ends with one. The reader closes first and then the writer, whose close flushes the
        // buffered lines.
        try (
            BufferedWriter bw = new BufferedWriter(dest);
            BufferedReader br = new BufferedReader(source);
        ) {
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


    /**
     * Рекурсивное удаление папки
     * 
     * @param root
     */
    static void deleteRecursively(Path root) {
        // Files.walk also yields root itself, so the root directory is deleted last.
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse path order puts children before their parent, so each directory is already
            // empty when it is deleted. A failed File.delete throws.
            walk.sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .forEach(f -> {
                    if (!f.delete()) throw new RuntimeException("Could not delete " + f);
                });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Comparator<Path> filesFirst() { 
        // Regular files score 1 and everything else scores 0, and the result is f2 - f1. A file o1
        // against a directory o2 gives 0 - 1 = -1, so files sort first, and two entries of the
        // same kind compare equal.
        return (o1, o2) -> {
            int f1=Files.isRegularFile(o1)?1:0;
            int f2=Files.isRegularFile(o2)?1:0;
            return f2-f1;
        };
    }

    /*
     *  Потоковое прохожденеие по
     *  всему дереву в глубину
     */
    static void  tVerse(
        Path dir,
        Function<Path, Boolean> needContinue,
        Consumer<Path> sayBye,
        Comparator<Path> sorting
    ) {  
        if (Files.isDirectory(dir)) {
            try {

                List<Path> sorted;

                // The listing is collected in its own try, so the directory handle closes before
                // recursion opens deeper ones.
                try (Stream<Path> fList = Files.list(dir)) {
                        sorted = fList.sorted(sorting).toList();
                }

                for(Path cFile: sorted) {
                    // A false answer ends the scan of this directory only, and the caller's loop
                    // goes on with its next entry. A passing directory is walked fully and then
                    // handed to sayBye, so deeper directories get sayBye before their parent.
                    // Passing files get no callback.
                    Boolean isContinue = needContinue.apply(cFile);
                    if (Files.isDirectory(cFile) && isContinue) {
                        tVerse(cFile, needContinue, sayBye, sorting);
                        sayBye.accept(cFile);
                    } else if (!isContinue) {
                        return;
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    } 

}
