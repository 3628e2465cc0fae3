/*
 * Tests time-window splitting and loading. SegmenTtime.getTimesBetweenTwoTime cuts a yyMMdd|HHmmss
 * range into boundary points, and each neighbouring pair drives one MultithreadingJob thread. The
 * threads copy SIBS.WINDOWS rows into Elasticsearch through one shared ConnDruidPool. The test
 * checks that exactly the rows in range arrive and that the threads leave no client open, then
 * checks failure results and an unparsable time.
 */
package com.zentevio.jobthread;

import static com.zentevio.TestStandIns.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zentevio.DButilsPack.ConnDruidPool;
import com.zentevio.DButilsPack.PropsUtils;
import com.zentevio.utils.ConnElasticSearchUtils;
import com.zentevio.utils.SegmenTtime;
import com.zentevio.utils.TimeHandle;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MultithreadingJobTest {

    @Test
    public void cutsShortSpansNotAndLongSpansInTenths() throws Exception {
        // A 14-day span comes back as just its two ends, with the year widened to 2023.
        assertEquals(Arrays.asList("20230101|000000", "20230115|120000"),
                SegmenTtime.getTimesBetweenTwoTime("230101|000000", "230115|120000"));
        // The span is 59 days plus 23:59:59, or 5183999 s. A tenth, truncated, is 518399 s (5 days
        // 23:59:59). The expected points step by that amount, so the third point is Jan 12
        // 23:59:58. The steps fall 9 s short of the end, so the exact end is the 12th point.
        List<String> cuts = SegmenTtime.getTimesBetweenTwoTime("230101|000000", "230301|235959");
        assertEquals(12, cuts.size());
        assertEquals(Arrays.asList("20230101|000000", "20230106|235959", "20230112|235958"), cuts.subList(0, 3));
        assertEquals("20230301|235959", cuts.get(11));
    }

    @Test
    public void concurrentWindowThreadsLoadExactlyTheRange() throws Exception {
        startElasticsearch();
        List<String> inRange = Arrays.asList("600001", "600002", "600003", "600004", "600005", "600006", "600007");
        try (Connection sibs = connect(SOURCE_URL + "/SIBS")) {
            createSourceTable(sibs, "WINDOWS");
            // 600000 lies before the range and 600008 after it. Every other row must be loaded,
            // including 600007 at exactly the end, 230301|235959.
            addRow(sibs, "WINDOWS", "600000", 221231, 120000);
            addRow(sibs, "WINDOWS", "600001", 230101, 80000);
            addRow(sibs, "WINDOWS", "600002", 230108, 30000);
            addRow(sibs, "WINDOWS", "600003", 230110, 220000);
            addRow(sibs, "WINDOWS", "600004", 230125, 0);
            addRow(sibs, "WINDOWS", "600005", 230201, 123456);
            addRow(sibs, "WINDOWS", "600006", 230220, 10101);
            addRow(sibs, "WINDOWS", "600007", 230301, 235959);
            addRow(sibs, "WINDOWS", "600008", 230302, 10000);
        }
        ConnElasticSearchUtils es = es();
        dropIndex(es, "windows");
        Map<String, String> source = new HashMap<>();
        // These keys match the dbconn_info columns that addJob fills for a source.
        source.put("sys_driver", "org.mariadb.jdbc.Driver");
        source.put("sys_connect", SOURCE_URL);
        source.put("sys_user", PropsUtils.readProps("job_user"));
        source.put("sys_password", PropsUtils.readProps("job_pwd"));
        ConnDruidPool pool = new ConnDruidPool();
        pool.setMap(source);
        pool.init();

        // The count is taken before the jobs start, so the check after the joins shows whether the
        // threads left clients open.
        int clients = openClients();
        List<String> cuts = SegmenTtime.getTimesBetweenTwoTime("230101|000000", "230301|235959");
        List<MultithreadingJob> jobs = new ArrayList<>();
        // Each neighbouring pair of cuts gives one job, so the 12 cuts give 11 threads sharing the
        // pool.
        for (int i = 0; i + 1 < cuts.size(); i++) {
            jobs.add(new MultithreadingJob(cuts.get(i), cuts.get(i + 1), "ACCTNO|CBAL|date|time", pool,
                    "ACCTNO", "SIBS.WINDOWS", "windows|memo", "date|time"));
        }
        // Every thread is started before any join, so the windows load at the same time.
        for (MultithreadingJob job : jobs) {
            job.start();
        }
        for (MultithreadingJob job : jobs) {
            job.join();
        }
        assertEquals(new HashSet<>(inRange), ids(es, "windows"));
        // Each job thread closes the client it opened.
        assertEquals(clients, openClients());

        // A query that fails is returned as false; it neither ends the JVM nor passes as loaded.
        MultithreadingJob broken = new MultithreadingJob("230101|000000", "230301|235959", "ACCTNO|NOSUCHCOL", pool,
                "ACCTNO", "SIBS.WINDOWS", "windows|memo", "date|time");
        assertEquals(Boolean.FALSE, broken.AS400insertES());
        assertEquals(Boolean.FALSE, broken.noMutiThreadAS400insertES());
        assertEquals(Boolean.FALSE, broken.noMutiThreadAS400AllinsertES());
        es.closeConnect();
    }

    @Test
    public void unparsableTimeIsReturnedAsNull() {
        // Letters in the date part make getTime return null rather than throw.
        assertNull(TimeHandle.getTime("2301AB|120000"));
    }

    /** Open transport clients: each has one timer thread. */
    private static int openClients() {
        int open = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matching the name suffix counts every client in this JVM, including the test's own
            // es, so only the before-and-after difference matters.
            if (thread.getName().endsWith("[_client_][[timer]]")) {
                open++;
            }
        }
        return open;
    }
}
