package dk.dratenix.dao.impl;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Base class for DAO tests. Subclasses must assign namedParamJdbcTemplate before calling the
 * insert and update helpers.
 */
public class DrateNixTest {
    protected NamedParameterJdbcTemplate namedParamJdbcTemplate;
    private final String localDatePattern = "yyyy-MM-dd";
    private final String localDateTimePattern = "yyyy-MM-dd HH:mm:ss";

    protected void debug(String msg) {
        System.out.println(Instant.now() + ": " + msg);
    }

    /**
     * The date-time pattern is tried first. If it fails, the value is read as a plain date at
     * local midnight, e.g. "2001-12-24" becomes 00:00 of that day in the system zone. Text
     * matching neither pattern throws from the second parse.
     */
    private Instant getInstantFromLocalDateOrLocalDateTimeString(String localDateOrLocalDateTime) {
        Instant result;

        try {
            LocalDateTime localDateTime = LocalDateTime.parse(localDateOrLocalDateTime, DateTimeFormatter.ofPattern(localDateTimePattern));
            result = localDateTime.atZone(ZoneId.systemDefault()).toInstant();
        } catch (DateTimeParseException e) {
            LocalDate localDate = LocalDate.parse(localDateOrLocalDateTime, DateTimeFormatter.ofPattern(localDatePattern));
            result = localDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
        }
        return result;
    }

    /**
     * Creates a person with a fixed name, using the built-in raw SQL-functionality of the spring framework.
     * @param cpr The CPR number the person must be associated with
     * @param status The status code of this person
     * @param statusDato The date when the status was established in the CPR register
     * @param validFrom Date when this CPR-number was associated with a person
     * @param validTo Date when the association with this CPR-number is expected to expire
     */
    protected void createPerson(String cpr, String status, Instant statusDato, Instant validFrom, Instant validTo) {
        createPerson(cpr, "Hans", "Nielsen", status, statusDato, validFrom, validTo);
    }

    /**
     * Creates a person with the given name; the created and modified dates are set to validFrom.
     */
    protected void createPerson(String cpr, String fornavn, String efternavn, String status, Instant statusDato, Instant validFrom, Instant validTo) {
        // Truncate the dates to whole seconds
        Instant statusDatoTruncated = statusDato.truncatedTo(ChronoUnit.SECONDS);
        // Truncation keeps stored values equal to lookups truncated the same way. Without it, a
        // validFrom of 12:00:00.750 would fail "validFrom <= 12:00:00" in a lookup using a
        // truncated now.
        Instant validFromTruncated = validFrom.truncatedTo(ChronoUnit.SECONDS);
        Instant validToTruncated = validTo.truncatedTo(ChronoUnit.SECONDS);
        // :validFrom is bound three times, so CreatedDate, ModifiedDate and ValidFrom always share
        // one value.
        String sql = "INSERT INTO `v2_Person` (`CPR`,`Fornavn`,`Efternavn`,`Status`,`StatusDato`,`CreatedDate`,`ModifiedDate`,`ValidFrom`,`ValidTo`) VALUES \n" +
                "(:cpr,:fornavn,:efternavn,:status,:statusDato,:validFrom,:validFrom,:validFrom,:validTo)";

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        // Explicit SQL types let each value, including a null cpr or name, bind without the driver
        // guessing its type.
        parameters.addValue("cpr", cpr, java.sql.Types.CHAR);
        parameters.addValue("fornavn", fornavn, java.sql.Types.VARCHAR);
        parameters.addValue("efternavn", efternavn, java.sql.Types.VARCHAR);
        parameters.addValue("status", status, java.sql.Types.CHAR);
        parameters.addValue("statusDato", Timestamp.from(statusDatoTruncated), java.sql.Types.TIMESTAMP);
        parameters.addValue("validFrom", Timestamp.from(validFromTruncated), java.sql.Types.TIMESTAMP);
        parameters.addValue("validTo", Timestamp.from(validToTruncated), java.sql.Types.TIMESTAMP);
        debug("CreatePerson: CPR=" + cpr + ", status=" + status + ", validFrom=" + validFromTruncated + ", validTo=" + validToTruncated );
        namedParamJdbcTemplate.update(sql, parameters);
    }

    /**
     * Emulates the behaviour when a person is disassociated from a CPR number by setting the ValidTo field of the
     * currently valid record to the given date.
     * @param cpr The CPR-number that is disassociated from a person
     * @param atDate The date the record is closed at
     */
    protected void closeCprRecord(String cpr, Instant atDate) {
        Instant atDateTruncated = atDate.truncatedTo(ChronoUnit.SECONDS);
        debug("CloseCprRecord: CPR=" + cpr + ", validTo=" + atDateTruncated);
        // Only rows whose ValidTo is later than the database clock are changed, so records that
        // have already expired stay as they are. A past atDate makes the closed record expire
        // immediately.
        String sql = "UPDATE v2_Person SET validTo = :validTo WHERE CPR = :cpr and ValidTo > now()";

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("validTo", Timestamp.from(atDateTruncated), java.sql.Types.TIMESTAMP);
        parameters.addValue("cpr", cpr, java.sql.Types.CHAR);
        namedParamJdbcTemplate.update(sql, parameters);
    }
}
