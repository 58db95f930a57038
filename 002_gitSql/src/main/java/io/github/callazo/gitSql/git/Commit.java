/*
 * Holds one commit's fields as parsed from a git log line, with Lombok generating accessors,
 * builder and constructors.
 */
package io.github.callazo.gitSql.git;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Commit {
    /**
     * Parent hashes: empty for a root commit, two for a merge commit.
     */
    private List<String> parents;
    private String hash;
    /**
     * Committer date in strict ISO 8601 form, parsed by getTimestampInstant.
     */
    private String timestamp;
    /**
     * Seconds since the epoch, kept as text.
     */
    private String unixTimestamp;
    private String committerEmail;
    private String committerName;
    private String authorEmail;
    private String authorName;

    /**
     * Excluded from JSON so the derived instant is not serialized beside timestamp.
     */
    @JsonIgnore
    public Instant getTimestampInstant() {
        // ISO_INSTANT also takes the offset that %cI prints, so 2024-01-01T03:00:00+03:00 gives
        // 2024-01-01T00:00:00Z.
        return Instant.from(
                DateTimeFormatter.ISO_INSTANT.parse(
                        timestamp
                )
        );
    }
}
