/*
 * Copies SQL migration scripts into a destination folder, rewriting each line so the embedded test
 * database can run it. All regular files directly in the source directory are read, and per line a
 * fixed set of text replacements drops the USE statement and utf8_bin collation clauses, turns
 * TINYINT into INT and double quotes into single quotes. The rewritten scripts are held in memory
 * keyed by file name and only written out once every file has been read. Any IOException, whether
 * listing, reading or writing, is rethrown unchecked.
 */
package dk.dratenix.conf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

public class TestDBScriptPreprocessor {

    public void preprocessScripts(String sourcePath, File destFolder) {
        String[] scriptPaths = getScripts(sourcePath);
        Map<String, String> sqlScripts = new HashMap<>();

        for (String path : scriptPaths) {
            try{
                StringBuilder sql = new StringBuilder();
                // Replacements work on one line at a time, so a clause that is split across two
                // lines is left as it is.
                for (String line : Files.readAllLines(new File(path).toPath())) {
                    line = line.replace("USE dratenix;", "");
                    line = line.replace("COLLATE=utf8_bin", "");
                    line = line.replace("COLLATE 'utf8_bin'", "");
                    line = line.replace("COLLATE = utf8_bin", "");
                    line = line.replace("TINYINT", "INT");
                    line = line.replace("\"", "'");
                    sql.append(line + "\n");
                }
                //Remove the directory from the path and just keep the name
                String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
                sqlScripts.put(fileName, sql.toString());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Each file is written under its original name, so scripts in the destination folder keep
        // the names, and therefore the order, of the source scripts.
        for (String sqlScript : sqlScripts.keySet()) {
            try {
                // Save the modified sql script as a file in the destination folder
                File tempFile = new File(destFolder, sqlScript);
                FileUtils.writeStringToFile(tempFile, sqlScripts.get(sqlScript), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private String[] getScripts(String sourcePath) {
        File dir = new File(sourcePath);
        try (Stream<Path> scripts = Files.list(dir.toPath())){
            return scripts
                    .filter((file) -> Files.isRegularFile(file))
                    .map(Path::toString)
                    .sorted()
                    .toArray(String[]::new);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
