package io.github.callazo.gitSql.git;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One changed file; type is git's status letter (A, M, D, ...).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Change {
    private String type;
    private String file;

    /**
     * Added or modified, so the file has content to read.
     */
    public boolean isUpdate() {
        // Any other letter, such as D, gives false, as does a null type.
        return "A".equals(type) || "M".equals(type);
    }
}
