/*
 * Integration tests for PersonSimplifiedDAO against the embedded database that TestDAOConfig
 * migrates. Before each test every v2_Person row is deleted and the inherited named-parameter
 * template is bound to the same datasource, so the createPerson and closeCprRecord helpers write
 * to the rows the DAO reads. The tests cover the paging in getPersonsUpdatedBetween by date
 * window, last pid and maximum count, the validity window used by getRecordByDate, and how query
 * failures surface as CPRDAOException.
 */
package dk.dratenix.dao.impl;

import dk.dratenix.conf.TestDAOConfig;
import dk.dratenix.dao.PersonSimplifiedDAO;
import dk.dratenix.domain.PersonSimplifiedVO;
import dk.dratenix.exceptions.CPRDAOException;

import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Instant;
import java.time.Year;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import junit.framework.TestCase;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = {
        TestDAOConfig.class, PersonSimplifiedDAOImpl.class
})
public class PersonSimplifiedDAOImplTest extends DrateNixTest {
    @Autowired
    private DataSource dataSource;

    @Autowired
    PersonSimplifiedDAO dao;

    // Tests count rows and compare pids, so leftovers from an earlier test would change their
    // results; the template must be set before any helper is called.
    @Before
    public void setup() {
        new JdbcTemplate(dataSource).execute("delete from `v2_Person`");
        namedParamJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    // Three living people with status "01", each valid from now until the end of 2999.
    private void createAlivePeople(Instant now) {
        Instant validTo = Year.of(2999).atMonth(12).atDay(31).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        Instant statusDato1 = Year.of(1935).atMonth(1).atDay(1).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        createPerson("1111111111","01", statusDato1, now, validTo);
        Instant statusDato2 = Year.of(1975).atMonth(5).atDay(5).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        createPerson("2222222222","01", statusDato2, now, validTo);
        Instant statusDato3 = Year.of(2001).atMonth(12).atDay(24).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        createPerson("3333333333","01", statusDato3, now, validTo);
    }

    // Counts rows whose half-open interval from validFrom up to but not including validTo contains
    // now. The parameter is truncated to whole seconds like the stored dates, so a row created
    // with validFrom equal to now still matches through the equality in validFrom <= now.
    private long personCount(Instant now) {
        String sql = "select count(1) from v2_Person where validFrom <= :now AND :now < validTo";
        MapSqlParameterSource parameterSource = new MapSqlParameterSource()
                .addValue("now", Timestamp.from(now.truncatedTo(ChronoUnit.SECONDS)), java.sql.Types.TIMESTAMP);
        return namedParamJdbcTemplate.queryForObject(sql, parameterSource, Long.class);
    }

    @Test
    public void testPersonSimplifiedDAO() {
        Instant now = Instant.now();
        createAlivePeople(now);
        Assert.assertEquals(3L, personCount(now));
    }

    @Test
    public void testGetPersonsUpdatedBetween() throws ParseException, CPRDAOException {
        int max = 10;

        Instant validTo = Year.of(2999).atMonth(12).atDay(31).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();

        Instant statusDateAndFrom1 = Year.of(2001).atMonth(1).atDay(1).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        Instant statusDateAndFrom2 = Year.of(2002).atMonth(2).atDay(2).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        Instant statusDateAndFrom3 = Year.of(2003).atMonth(3).atDay(3).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        Instant statusDateAndFrom4 = Year.of(2004).atMonth(4).atDay(4).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();

        Instant selectFromDate20000101 = Year.of(2000).atMonth(1).atDay(1).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        Instant selectFromDate20050101 = Year.of(2005).atMonth(1).atDay(1).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();

        Instant selectFromDate20050505 = Year.of(2005).atMonth(5).atDay(5).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        Instant selectFromDate20101010 = Year.of(2010).atMonth(10).atDay(10).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();

        createPerson("1111111111","01", statusDateAndFrom1, statusDateAndFrom1, validTo);
        createPerson("2222222222","01", statusDateAndFrom2, statusDateAndFrom2, validTo);
        createPerson("3333333333","01", statusDateAndFrom3, statusDateAndFrom3, validTo);

        // Starting pid 0 and the window from 2000-01-01 to 2005-01-01 cover all three rows,
        // created in 2001, 2002 and 2003.
        List<PersonSimplifiedVO> result = dao.getPersonsUpdatedBetween(selectFromDate20000101, selectFromDate20050101, 0L, max);

        // The test takes the pid of the last row created as the highest so far; the empty second
        // result depends on it.
        Long highestPidSoFar = result.stream().filter(p -> "3333333333".equals(p.getCpr())).collect(Collectors.toList()).get(0).getPid();
        Assert.assertEquals(3L, result.size());

        result = dao.getPersonsUpdatedBetween(selectFromDate20000101, selectFromDate20050101, highestPidSoFar, max);
        Assert.assertEquals("No results are expected when no records with higher pid is available", 0L, result.size());

        createPerson("4444444444","01", statusDateAndFrom4, statusDateAndFrom4, validTo);

        // Row 4 has dates in 2004, before this 2005-05-05 to 2010-10-10 window, yet exactly one
        // row is expected because its pid is higher than highestPidSoFar.
        result = dao.getPersonsUpdatedBetween(selectFromDate20050505, selectFromDate20101010, highestPidSoFar, max);
        Assert.assertEquals("The new record must be included even though it appeared in the previous time interval", 1L, result.size());
    }

    @Test
    public void testGetRecordByDate() throws CPRDAOException {
        // No row exists yet for this CPR, so null is expected rather than an exception.
        TestCase.assertNull(dao.getRecordByDate("1122334455", Instant.now()));

        Instant statusDate = Year.of(2001).atMonth(12).atDay(24).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        Instant fromDate = Year.of(1975).atMonth(5).atDay(5).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        Instant toDate1 = Year.of(2999).atMonth(12).atDay(31).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        Instant toDate2 = Year.of(2015).atMonth(12).atDay(31).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();

        createPerson("1122334455", "01", statusDate, fromDate, toDate1);
        PersonSimplifiedVO record = dao.getRecordByDate("1122334455", Instant.now());
        Assert.assertNotNull(record);
        Assert.assertEquals("01", record.getStatus());

        // This row's validity ended at the start of 2015-12-31, so with the current date after
        // that it is not valid now and null is expected.
        createPerson("1122335566", "01", statusDate, fromDate, toDate2);
        TestCase.assertNull(dao.getRecordByDate("1122335566", Instant.now()));
    }

    @Test
    public void testGetRecordByDateAtClosingDate() throws CPRDAOException {
        Instant fromDate = Year.of(1975).atMonth(5).atDay(5).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        Instant moveDate = Year.of(2010).atMonth(10).atDay(10).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        Instant validTo = Year.of(2999).atMonth(12).atDay(31).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();

        createPerson("1122334455", "01", fromDate, fromDate, validTo);
        // closeCprRecord only updates rows whose ValidTo is still in the future, here the first
        // row, setting its end to moveDate, which is also the successor's start.
        closeCprRecord("1122334455", moveDate);
        createPerson("1122334455", "90", moveDate, moveDate, validTo);

        // The closed record's ValidTo is excluded, so only its successor is valid at the closing date.
        Assert.assertEquals("90", dao.getRecordByDate("1122334455", moveDate).getStatus());
    }

    @Test
    public void testQueryErrorsGiveCPRDAOException() {
        Instant now = Instant.now();
        Instant validTo = Year.of(2999).atMonth(12).atDay(31).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        // Two identical rows for the same CPR and period, so the lookup matches more than one
        // record and must fail with CPRDAOException.
        createPerson("1122334455", "01", now, now, validTo);
        createPerson("1122334455", "01", now, now, validTo);
        Assert.assertThrows(CPRDAOException.class, () -> dao.getRecordByDate("1122334455", now));

        // A separate named H2 database with no tables, so every DAO query fails at the database
        // level and the DAO must wrap that failure.
        EmbeddedDatabase emptyDatabase = new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).setName("EMPTY").build();
        try {
            PersonSimplifiedDAO daoWithoutSchema = new PersonSimplifiedDAOImpl(emptyDatabase);
            Assert.assertThrows(CPRDAOException.class, () -> daoWithoutSchema.getRecordByDate("1122334455", now));
            Assert.assertThrows(CPRDAOException.class, () -> daoWithoutSchema.getPersonsUpdatedBetween(now, now, 0L, 10));
        } finally {
            // Shut down in finally so that this in-memory database is released even when an
            // assertion fails.
            emptyDatabase.shutdown();
        }
    }

    @Test
    public void testGetPersonsUpdatedBetweenStopsAtMaxResults() throws CPRDAOException {
        Instant now = Instant.now();
        createAlivePeople(now);

        // The window of 60 seconds on either side of now contains all three rows, and with
        // starting pid 0 only the maximum of 2 limits the result.
        List<PersonSimplifiedVO> result = dao.getPersonsUpdatedBetween(now.minusSeconds(60), now.plusSeconds(60), 0L, 2);

        // Rows come in pid order, so the first two created are the ones kept.
        Assert.assertEquals(List.of("1111111111", "2222222222"), result.stream().map(PersonSimplifiedVO::getCpr).collect(Collectors.toList()));
    }
}
