package dk.dratenix.dao.impl;

import dk.dratenix.domain.PersonSimplifiedVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.jdbc.core.RowMapper;

public class PersonSimplifiedRowMapper implements RowMapper {

    @Override
    public PersonSimplifiedVO mapRow(ResultSet resultSet, int i) throws SQLException {
        final PersonSimplifiedVO o = new PersonSimplifiedVO();
        o.setPid(resultSet.getLong("pid"));
        o.setCpr(resultSet.getString("cpr"));
        o.setStatus(resultSet.getString("status"));
        // statusDato may be null. The three timestamps below must be non-null, or toInstant throws
        // NullPointerException.
        Timestamp statusDato = resultSet.getTimestamp("statusDato");
        o.setStatusDate(statusDato == null ? null : statusDato.toInstant());
        o.setModified(resultSet.getTimestamp("modifiedDate").toInstant());
        o.setValidFrom(resultSet.getTimestamp("validFrom").toInstant());
        o.setValidTo(resultSet.getTimestamp("validTo").toInstant());
        return o;
    }
}
