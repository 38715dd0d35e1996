/*
 * Command-line demo of PersonSimplifiedDAO: it builds a DAO on a DriverManagerDataSource from the
 * first three arguments, looks up each remaining CPR number as of one fixed instant, then lists
 * persons updated during the preceding day in pages. Both phases share that same captured instant,
 * so they describe one consistent moment.
 */
package dk.dratenix.example;

import dk.dratenix.dao.PersonSimplifiedDAO;
import dk.dratenix.dao.impl.PersonSimplifiedDAOImpl;
import dk.dratenix.domain.PersonSimplifiedVO;
import dk.dratenix.exceptions.CPRDAOException;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Example of a caller: runs the library against a MySQL/MariaDB database.
 * Arguments: JDBC URL, user, password, then the CPR numbers to look up.
 */
public class PersonRegisterExample {

    private static final Duration WINDOW = Duration.ofDays(1);
    /**
     * Kept small so that even a few updated persons span several pages.
     */
    private static final int PAGE_SIZE = 2;

    public static void main(String[] args) throws CPRDAOException {
        // Only the connection arguments are required; exit status 2 signals bad usage.
        if (args.length < 3) {
            System.err.println("Usage: PersonRegisterExample <jdbc-url> <user> <password> [cpr ...]");
            System.exit(2);
        }
        PersonSimplifiedDAO dao = new PersonSimplifiedDAOImpl(new DriverManagerDataSource(args[0], args[1], args[2]));
        Instant now = Instant.now();

        // With exactly three arguments the copied range is empty and no lookups run.
        for (String cpr : Arrays.copyOfRange(args, 3, args.length)) {
            PersonSimplifiedVO record = dao.getRecordByDate(cpr, now);
            System.out.println(record == null ? "CPR " + cpr + ": no record valid now" : "CPR " + cpr + ": " + describe(record));
        }

        Instant start = now.minus(WINDOW);
        System.out.println("Persons updated between " + start + " and " + now + ":");
        // Keyset paging: each request passes the last pid of the previous page, starting from 0.
        // Example: pages with pids [5, 9] then [12] lead to calls with 0, 9 and 12, the last
        // returning an empty list.
        long minPid = 0;
        List<PersonSimplifiedVO> page = dao.getPersonsUpdatedBetween(start, now, minPid, PAGE_SIZE);
        while (!page.isEmpty()) {
            System.out.println("Page after pid " + minPid + ":");
            for (PersonSimplifiedVO person : page) {
                System.out.println("  " + describe(person));
            }
            // Unboxes the Long pid, so a row with a null pid throws NullPointerException here.
            minPid = page.get(page.size() - 1).getPid();
            page = dao.getPersonsUpdatedBetween(start, now, minPid, PAGE_SIZE);
        }
    }

    private static String describe(PersonSimplifiedVO person) {
        return "pid=" + person.getPid() + " cpr=" + person.getCpr() + " status=" + person.getStatus()
                + " statusDate=" + person.getStatusDate() + " modified=" + person.getModified()
                + " valid " + person.getValidFrom() + " to " + person.getValidTo();
    }
}
