/*
 * Checks that TestDBScriptPreprocessor rewrites a MySQL-flavoured migration script: one file is
 * written to a temporary source folder, preprocessScripts copies it into a destination folder, and
 * the same-named output file must match the expected text exactly.
 */
package dk.dratenix.conf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestDBScriptPreprocessorTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testPreprocessScriptsRewritesMySQLFragments() throws IOException {
        File source = folder.newFolder("source");
        File dest = folder.newFolder("dest");
        Files.writeString(new File(source, "V1__t.sql").toPath(), "USE dratenix;\n"
                + "CREATE TABLE t (a TINYINT, b CHAR(1) COLLATE 'utf8_bin' DEFAULT \"x\") COLLATE=utf8_bin;\n"
                + "ALTER TABLE t COLLATE = utf8_bin;\n");

        new TestDBScriptPreprocessor().preprocessScripts(source.getPath(), dest);

        // The USE line shrinks to an empty line, TINYINT becomes INT, and each COLLATE clause
        // vanishes but leaves its surrounding spaces, hence the double spaces.
        Assert.assertEquals("\n"
                + "CREATE TABLE t (a INT, b CHAR(1)  DEFAULT 'x') ;\n"
                + "ALTER TABLE t ;\n", Files.readString(new File(dest, "V1__t.sql").toPath()));
    }
}
