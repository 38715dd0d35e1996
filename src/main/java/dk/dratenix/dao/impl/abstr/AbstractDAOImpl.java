/*
 * Gives DAO subclasses one NamedParameterJdbcTemplate, built from the DataSource, and a query
 * helper. Subclasses supply the table name and a default RowMapper. The two-argument queryForList
 * passes that mapper to the three-argument form, which runs the named-parameter query and returns
 * the mapped rows.
 */
package dk.dratenix.dao.impl.abstr;

import dk.dratenix.exceptions.CPRDAOException;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public abstract class AbstractDAOImpl {

    private DataSource dataSource;
    protected NamedParameterJdbcTemplate namedParamJdbcTemplate;

    protected AbstractDAOImpl(DataSource dataSource) {
        this.dataSource = dataSource;
        // The template is built once here and shared by every query this DAO runs.
        this.namedParamJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    public abstract String getTableName();

    protected abstract RowMapper getDefaultRowMapper();

    protected <T> List<T> queryForList(String sql, SqlParameterSource parms) throws CPRDAOException {
        // The mapper is fetched on each call, so PersonSimplifiedDAOImpl builds a new
        // PersonSimplifiedRowMapper for every query.
        return queryForList(sql, parms, getDefaultRowMapper());
    }

    /**
     * Any failure is rethrown as CPRDAOException, with the SQL text in the message.
     */
    protected <T> List<T> queryForList(String sql, SqlParameterSource parms, RowMapper rowMapper) throws CPRDAOException {
        try {
            return namedParamJdbcTemplate.query(sql, parms, rowMapper);
        } catch (Exception e) {
            throw new CPRDAOException("An error occurred executing query: " + sql, e);
        }
    }
}
