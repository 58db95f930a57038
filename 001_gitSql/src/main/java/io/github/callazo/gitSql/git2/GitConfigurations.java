/*
 * Supplies the directory for temporary clones and derives a clone folder name from the repository
 * URI, optional branch and random characters.
 */
package io.github.callazo.gitSql.git2;

import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.UUID;

public interface GitConfigurations {
    Path getHomeTemporaryDir() ;

    /**
     * The name is the last path segment without .git, e.g. a URI ending team/repo.git with branch
     * dev gives repo_dev_ plus four UUID characters.
     */
    default String getTemporaryName(String gitUri, String branch) {
        String rand = UUID.randomUUID().toString().substring(0, 4);
        String[] split = gitUri
                .replace(":", "://")
                .replace("@", URLEncoder.encode("@"))
                .replace(".git", "")
                .split("/");
        String name = split[split.length -1];
        return name + (branch != null ? "_" + branch : "") + "_" + rand;
    }
}
