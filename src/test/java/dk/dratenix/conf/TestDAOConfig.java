package dk.dratenix.conf;

import java.io.File;
import java.io.IOException;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * Sets up the datasource to ensure that the schema in the embedded database is matching the current migration scripts.
 */
@Configuration
public class TestDAOConfig {

    // Temporary folder holding the modified SQL-scripts
    @ClassRule
    private final TemporaryFolder tempDBFolder = new TemporaryFolder();

    TestDBScriptPreprocessor scriptPreprocessor = new TestDBScriptPreprocessor();

    /**
     * Primary datasource for the tests: an embedded H2 database in MySQL mode, on which the schema from the
     * preprocessed migration scripts is created.
     */
    @Bean
    @Primary
    public DataSource drateNixDataSource() throws IOException {
        // The name is placed in the H2 connection URL, so the ";MODE=MySQL" suffix becomes a URL
        // setting that makes H2 accept MySQL syntax such as backtick-quoted identifiers.
        EmbeddedDatabase datasource = new EmbeddedDatabaseBuilder()
                .setType(EmbeddedDatabaseType.H2)
                .setName("DRATENIX;MODE=MySQL")
                .build();

        // The path is relative to the working directory, so tests must run from the module root.
        File scriptsLocation = prepareScripts("src/test/resources/db/migration");

        Flyway flyway = Flyway.configure()
                .dataSource(datasource)
                .locations("filesystem:" + scriptsLocation.getPath())
                .load();
        // Migration runs before the bean is returned, so every consumer gets a database whose
        // schema is already built.
        flyway.migrate();
        // JUnit applies no rule in a configuration class, so the copied scripts are removed here.
        tempDBFolder.delete();

        return datasource;
    }

    /**
     * This method is responsible for filtering out stuff from the SQL scripts that we cannot do in the in-memory test db
     * Additionally, it handles the temporary storage of the scripts.
     */
    private File prepareScripts(String... paths) throws IOException {
        // The folder has to exist before newFolder() can be called.
        tempDBFolder.create();
        File subFolder = tempDBFolder.newFolder();
        for (String path : paths) {
            scriptPreprocessor.preprocessScripts(path, subFolder);
        }
        return subFolder;
    }
}
