/*
 * Turns one row of the v2_Person_Simplified result into a PersonSimplifiedVO, reading every column
 * by name and converting the JDBC timestamps to Instant. PersonSimplifiedDAOImpl supplies it as
 * the default mapper, and Spring calls mapRow once per row.
 */
package dk.dratenix.dao.impl;

import dk.dratenix.domain.PersonSimplifiedVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.jdbc.core.RowMapper;

public class PersonSimplifiedRowMapper implements RowMapper {

    @Override
    public PersonSimplifiedVO mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        final PersonSimplifiedVO person = new PersonSimplifiedVO();
        // For a SQL NULL pid, getLong gives 0 rather than failing.
        person.setPid(resultSet.getLong("pid"));
        person.setCpr(resultSet.getString("cpr"));
        person.setStatus(resultSet.getString("status"));
        // statusDato may be null. The three timestamps below must be non-null, or toInstant throws
        // NullPointerException.
        Timestamp statusDato = resultSet.getTimestamp("statusDato");
        person.setStatusDate(statusDato == null ? null : statusDato.toInstant());
        person.setModified(resultSet.getTimestamp("modifiedDate").toInstant());
        person.setValidFrom(resultSet.getTimestamp("validFrom").toInstant());
        person.setValidTo(resultSet.getTimestamp("validTo").toInstant());
        return person;
    }
}
