package dk.dratenix.dao;

import dk.dratenix.domain.PersonSimplifiedVO;
import dk.dratenix.exceptions.CPRDAOException;

import java.time.Instant;
import java.util.List;

public interface PersonSimplifiedDAO {

    /**
     * Returns rows with startDate <= modified < endDate, ordered by pid, at most maxResult rows. A
     * minPid above zero switches to paging after that pid, which also returns rows modified before
     * startDate, so a row that came late into an earlier window is not missed.
     */
    List<PersonSimplifiedVO> getPersonsUpdatedBetween(Instant startDate, Instant endDate, long minPid, int maxResult) throws CPRDAOException;

    PersonSimplifiedVO getRecordByDate(String cpr, Instant date) throws CPRDAOException;
}
