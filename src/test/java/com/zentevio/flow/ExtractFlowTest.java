/*
 * End-to-end tests of the extract jobs. Each test seeds a SIBS table plus RTIMEETL_INFO and
 * dbconn_info rows through addJob, runs a job with that id, and compares the document ids in the
 * target index with the ACCTNO values. The full load runs in this JVM, while the looping real-time
 * job and the failing loads, whose exit status is checked, run as child JVMs on the same
 * classpath. A last test checks how DBInFoUtills.GetInfo answers missing rows and tables.
 */
package com.zentevio.flow;

import static com.zentevio.TestStandIns.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zentevio.DButilsPack.DBInFoUtills;
import com.zentevio.DButilsPack.PropsUtils;
import com.zentevio.utils.ConnElasticSearchUtils;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExtractFlowTest {

    /**
     * This pipe-separated column list is stored in the job row and ends with the date|time
     * columns.
     */
    private static final String COLUMNS = "ACCTNO|ACTYPE|DDCTYP|CBAL|date|time";

    @BeforeClass
    public static void standIns() throws Exception {
        startElasticsearch();
    }

    @Test
    public void fullLoadPutsEveryRowUnderItsKey() throws Exception {
        try (Connection sibs = connect(SOURCE_URL + "/SIBS")) {
            createSourceTable(sibs, "FLOWOFF");
            addRow(sibs, "FLOWOFF", "200001", 230101, 93000);
            addRow(sibs, "FLOWOFF", "200002", 230102, 100000);
            addRow(sibs, "FLOWOFF", "200003", 230103, 110000);
        }
        // The target flowoff|memo gives index flowoff and type memo, the index checked below.
        addJob(101, "SIBS.FLOWOFF", "flowoff|memo", COLUMNS);
        ConnElasticSearchUtils es = es();
        dropIndex(es, "flowoff");

        // main is called directly here, so it is expected to return once the load is done.
        OffLineExtractAS400ElasticSearch.main(new String[]{"101"});

        // Document ids equal the ACCTNO values, so the key column becomes the Elasticsearch id.
        assertEquals(new HashSet<>(Arrays.asList("200001", "200002", "200003")), ids(es, "flowoff"));
        es.closeConnect();
    }

    @Test
    public void realTimeLoadsTheTableThenNewRows() throws Exception {
        try (Connection sibs = connect(SOURCE_URL + "/SIBS")) {
            createSourceTable(sibs, "FLOWRT");
            addRow(sibs, "FLOWRT", "300001", 230101, 93000);
            addRow(sibs, "FLOWRT", "300002", 230102, 100000);
            addJob(102, "SIBS.FLOWRT", "flowrt|memo", COLUMNS);
            ConnElasticSearchUtils es = es();
            dropIndex(es, "flowrt");

            // The polling loop never returns: it runs in its own JVM.
            Process job = program(RealTimeExtractAS400ElasticSearch.class, "102");
            try {
                // awaitIds polls, so the first check covers the initial load and the second covers
                // a row added after the job started.
                awaitIds(es, "flowrt", "300001", "300002");
                // The date 230102 and time 120000 are later than every row already in the table.
                addRow(sibs, "FLOWRT", "300003", 230102, 120000);
                awaitIds(es, "flowrt", "300001", "300002", "300003");
            } finally {
                // Stopping the job in finally keeps a failed assertion from leaving the child JVM
                // polling.
                job.destroyForcibly();
                es.closeConnect();
            }
        }
    }

    @Test
    public void failedFullLoadsExitWithFailureStatus() throws Exception {
        Class<?> load = OffLineExtractAS400ElasticSearch.class;
        // The source refuses the connection.
        addJob(103, "SIBS.DDMEMO", "flowfail|memo", COLUMNS);
        try (Connection config = connect(PropsUtils.readProps("job_url"))) {
            // Nothing is expected to listen on port 1, so the source connection fails, and main
            // must report that with exit status 1.
            exec(config, "update dbconn_info set sys_connect = 'jdbc:mariadb://127.0.0.1:1' where id = 103");
        }
        assertEquals(1, program(load, "103").waitFor());
        // The source query fails.
        addJob(104, "SIBS.DDMEMO", "flowfail|memo", "ACCTNO|NOSUCHCOL");
        // The unknown column NOSUCHCOL makes the source select fail, which must also end with
        // status 1.
        assertEquals(1, program(load, "104").waitFor());
    }

    private static Process program(Class<?> main, String jobid) throws Exception {
        // The child uses this JVM's java and classpath. Its output is thrown away, so only the
        // exit status or its effects are observed.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), main.getName(), jobid)
                .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
    }

    private static void awaitIds(ConnElasticSearchUtils es, String index, String... expected) throws Exception {
        Set<String> want = new HashSet<>(Arrays.asList(expected));
        Set<String> got = null;
        // Polls every 500 ms, up to 120 times (about a minute), until the ids match exactly. Extra
        // ids fail the check just as missing ones do.
        for (int i = 0; i < 120 && !want.equals(got); i++) {
            Thread.sleep(500);
            // The index may not exist before the job's first write, so null stands for no index
            // yet.
            got = es.indexExists(index) ? ids(es, index) : null;
        }
        assertEquals(want, got);
    }

    @Test
    public void jobLookupAnswersNullForAMissingRow() {
        DBInFoUtills util = new DBInFoUtills();
        String driver = PropsUtils.readProps("job_driver");
        String url = PropsUtils.readProps("job_url");
        String user = PropsUtils.readProps("job_user");
        String pwd = PropsUtils.readProps("job_pwd");
        // Id 987654 has no row, so the result is null. A table that does not exist makes the query
        // throw, which also comes back as null.
        assertNull(util.GetInfo(driver, url, user, pwd, "RTIMEETL_INFO", "id", 987654));
        assertNull(util.GetInfo(driver, url, user, pwd, "NO_SUCH_TABLE", "id", 1));
        // A row with id 1 must already exist in RTIMEETL_INFO, and the key is read in lower case.
        assertEquals("SIBS.DDMEMO", util.GetInfo(driver, url, user, pwd, "RTIMEETL_INFO", "id", 1).get("s_tablename"));
    }
}
