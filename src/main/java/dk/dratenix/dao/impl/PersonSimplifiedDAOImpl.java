/*
 * Reads person rows from the v2_Person_Simplified table with named-parameter SQL. One query
 * returns rows modified within a time window, ordered by pid, with optional paging after a given
 * pid. The other returns the row valid for a CPR at a given instant. Both truncate their instants
 * to whole seconds before binding them as timestamps. Both wrap a CPRDAOException from the query
 * in a new one whose message names the table and the inputs.
 */
package dk.dratenix.dao.impl;

import dk.dratenix.dao.PersonSimplifiedDAO;
import dk.dratenix.dao.impl.abstr.AbstractDAOImpl;
import dk.dratenix.domain.PersonSimplifiedVO;
import dk.dratenix.exceptions.CPRDAOException;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class PersonSimplifiedDAOImpl extends AbstractDAOImpl implements PersonSimplifiedDAO {

    public PersonSimplifiedDAOImpl(DataSource dataSource) {
        super(dataSource);
    }

    public List<PersonSimplifiedVO> getPersonsUpdatedBetween(Instant startDate, Instant endDate, long minPid, int maxResults) throws CPRDAOException {
        // Sub-second parts are dropped, so 10:00:00.750 binds as 10:00:00; the start stays
        // inclusive and the end exclusive.
        Instant startDateTruncated = startDate.truncatedTo(ChronoUnit.SECONDS);
        Instant endDateTruncated = endDate.truncatedTo(ChronoUnit.SECONDS);

        try {
            String sql;
            // A minPid of zero or less selects the first-page query. Example with startDate 10:00
            // and minPid 500: a row with pid 501 modified at 09:59 is still returned by the second
            // OR branch.
            if (minPid > 0) {
                // Paging: only rows after minPid, also including rows modified before the start date
                sql =
                    "SELECT * FROM " +
                    getTableName() +
                    " WHERE (:startDate <= modifiedDate AND modifiedDate < :endDate AND pid > :pid) OR ( modifiedDate < :startDate AND pid > :pid ) ORDER BY pid ASC LIMIT :limit";
            } else {
                // The table name is concatenated into the SQL because a named parameter can only
                // bind values.
                sql = "SELECT * FROM " + getTableName() + " WHERE :startDate <= modifiedDate AND modifiedDate < :endDate ORDER BY pid ASC LIMIT :limit";
            }
            MapSqlParameterSource parms = new MapSqlParameterSource();
            parms.addValue("startDate", Timestamp.from(startDateTruncated), Types.TIMESTAMP);
            parms.addValue("endDate", Timestamp.from(endDateTruncated), Types.TIMESTAMP);
            // This must test the same condition as the SQL choice above, so :pid is bound exactly
            // when the query names it.
            if (minPid > 0) {
                parms.addValue("pid", minPid, Types.BIGINT);
            }
            // Because rows come ordered by pid, the caller can pass the last pid returned as the
            // next minPid.
            parms.addValue("limit", maxResults, Types.INTEGER);
            return queryForList(sql, parms);
        } catch (CPRDAOException e) {
            // The original exception is kept as the cause.
            throw new CPRDAOException(
                "An error occurred querying " + this.getTableName() + " between " + startDateTruncated + " and " + endDateTruncated,
                e
            );
        }
    }

    @Override
    public PersonSimplifiedVO getRecordByDate(String cpr, Instant date) throws CPRDAOException {
        // Truncated the same way as the window bounds, so a date like 12:00:00.900 is compared as
        // 12:00:00.
        Instant dateTruncated = date.truncatedTo(ChronoUnit.SECONDS);

        try {
            // ValidFrom is included and ValidTo excluded, so a date equal to one record's ValidTo
            // and its successor's ValidFrom matches the successor only.
            String sql = "SELECT * FROM " + getTableName() + " WHERE cpr = :cpr AND ValidFrom <= :date AND :date < ValidTo";
            MapSqlParameterSource parms = new MapSqlParameterSource();
            parms.addValue("cpr", cpr, Types.CHAR);
            parms.addValue("date", Timestamp.from(dateTruncated), Types.TIMESTAMP);
            List<PersonSimplifiedVO> result = queryForList(sql, parms);
            // An empty result gives null rather than an exception.
            return singleResult(result);
        } catch (CPRDAOException e) {
            throw new CPRDAOException("An error occurred querying " + this.getTableName() + " for CPR " + cpr + " and date " + dateTruncated, e);
        }
    }

    /**
     * Returns null for an empty list and the only element for a single-row list. It throws for
     * more than one row, with a message that names the table but not the query inputs.
     */
    private <T> T singleResult(List<T> result) throws CPRDAOException {
        if (result.size() == 0) {
            return null;
        } else if (result.size() > 1) {
            throw new CPRDAOException("Multiple rows were found in table " + this.getTableName());
        }
        return result.get(0);
    }

    public String getTableName() {
        return "v2_Person_Simplified";
    }

    @Override
    protected RowMapper getDefaultRowMapper() {
        return new PersonSimplifiedRowMapper();
    }
}
