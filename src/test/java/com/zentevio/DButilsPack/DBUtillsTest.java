/*
 * These integration tests run against the MariaDB server at SOURCE_URL. One test copies rows from
 * a SIBS table into an ORA table with DBUtills: replace copy, delete, merge, and a batch that
 * fails on a duplicate key. The other checks that AS400DruidPool and OracleDruidPool connect to
 * the database named in a dbconn_info row. Both need the configuration database at job_url and the
 * job_user and job_pwd logins from data.properties.
 */
package com.zentevio.DButilsPack;

import static com.zentevio.TestStandIns.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zentevio.utils.OracleDruidPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

public class DBUtillsTest {

    /**
     * The select lists the four columns in the order of the ORA table, because the insert binds
     * them by position.
     */
    private static final String SELECT = "select ACCTNO, ACTYPE, DDCTYP, CBAL from SIBS.COPYSRC";

    @Test
    public void copiesReplaceMergeAndClearTargetRows() throws Exception {
        DBUtills util = new DBUtills();
        try (Connection sibs = connect(SOURCE_URL + "/SIBS"); Connection setup = connect(SOURCE_URL)) {
            createSourceTable(sibs, "COPYSRC");
            addRow(sibs, "COPYSRC", "500001", 230101, 93000);
            addRow(sibs, "COPYSRC", "500002", 230102, 93000);
            addRow(sibs, "COPYSRC", "500003", 230103, 93000);
            exec(setup, "create database if not exists ORA");
            exec(setup, "drop table if exists ORA.SIBS_DDMEMO_TEST");
            // This composite primary key is what makes the later plain insert of a row that is
            // already present fail.
            exec(setup, "create table ORA.SIBS_DDMEMO_TEST (ACCTNO varchar(12), ACTYPE varchar(2), DDCTYP varchar(3),"
                    + " CBAL decimal(15,2), primary key (ACCTNO, ACTYPE, DDCTYP))");

            // Batches sent row by row, so a failing batch leaves its earlier rows pending.
            try (Connection ora = connect(SOURCE_URL + "/ORA?useBulkStmtsForInserts=false")) {
                String insert = "insert into SIBS_DDMEMO_TEST values (?, ?, ?, ?)";
                assertTrue(util.sisb2ora(sibs, ora, SELECT, insert));
                exec(sibs, "update COPYSRC set CBAL = 99 where ACCTNO = ?", "500002");
                // The second call copies keys that are already in the target. It is still expected
                // to succeed, leaving 3 rows and the new CBAL, so the test needs sisb2ora to
                // replace the target's rows rather than add to them.
                assertTrue(util.sisb2ora(sibs, ora, SELECT, insert));
                assertEquals(3, count(ora));
                // CBAL is decimal(15,2), so the 99 set in the source reads back as 99.00.
                assertEquals("99.00", value(ora, "select CBAL from SIBS_DDMEMO_TEST where ACCTNO = '500002'"));

                assertTrue(util.delora(ora, "delete from SIBS_DDMEMO_TEST"));
                assertEquals(0, count(ora));

                assertTrue(util.sisbmerge2ora(sibs, ora, SELECT,
                        insert + " on duplicate key update CBAL = values(CBAL)"));
                assertEquals(3, count(ora));

                // A batch that fails part-way is rolled back and auto-commit is restored.
                exec(ora, "delete from SIBS_DDMEMO_TEST where ACCTNO = '500001'");
                // With 500001 deleted, the plain insert re-adds 500001 but collides on 500002 and
                // 500003. The test expects false, auto-commit switched back on and 2 rows, so the
                // re-added 500001 must be rolled back.
                assertFalse(util.sisbmerge2ora(sibs, ora, SELECT, insert));
                assertTrue(ora.getAutoCommit());
                assertEquals(2, count(ora));
            }
        }
    }

    @Test
    public void poolsConnectToTheDatabaseTheirRowNames() throws Exception {
        String user = PropsUtils.readProps("job_user");
        String pwd = PropsUtils.readProps("job_pwd");
        try (Connection config = connect(PropsUtils.readProps("job_url"))) {
            exec(config, "delete from dbconn_info where id = 201");
            // Row 201 points both the t_ and the s_ column groups at SIBS on SOURCE_URL. Row 202
            // fills only the t_ columns and points them at job_url.
            exec(config, "insert into dbconn_info (id, type, t_url, t_port_driver, t_clusterName_user, t_esdb_pwd,"
                    + " s_driver, s_jdbcurl, s_usr, s_pwd) values (201, 'oracle', ?, 'org.mariadb.jdbc.Driver', ?, ?,"
                    + " 'org.mariadb.jdbc.Driver', ?, ?, ?)",
                    SOURCE_URL + "/SIBS", user, pwd, SOURCE_URL + "/SIBS", user, pwd);
            exec(config, "delete from dbconn_info where id = 202");
            exec(config, "insert into dbconn_info (id, type, t_url, t_port_driver, t_clusterName_user, t_esdb_pwd)"
                    + " values (202, 'oracle', ?, 'org.mariadb.jdbc.Driver', ?, ?)", PropsUtils.readProps("job_url"), user, pwd);
        }
        // The instance is discarded, and connections come from the static getConnection
        // afterwards.
        new AS400DruidPool("201");
        try (Connection conn = AS400DruidPool.getConnection()) {
            assertEquals("SIBS", value(conn, "select database()"));
        }
        new OracleDruidPool("201");
        try (Connection conn = OracleDruidPool.getConnection()) {
            assertEquals("SIBS", value(conn, "select database()"));
            // The next id is still looked up in the configuration database.
            new OracleDruidPool("202");
        }
        // After id 202 is constructed, the same static getConnection reaches the job_url database,
        // which the test expects to be etlconfig. So building a pool replaces the one built before
        // it.
        try (Connection conn = OracleDruidPool.getConnection()) {
            assertEquals("etlconfig", value(conn, "select database()"));
        }
    }

    /**
     * Counts the rows of SIBS_DDMEMO_TEST in whatever database conn is on, here ORA.
     */
    private static int count(Connection conn) throws SQLException {
        return Integer.parseInt(value(conn, "select count(*) from SIBS_DDMEMO_TEST"));
    }

    /**
     * The result of next is not checked, so the query must return at least one row. Otherwise
     * getString throws a SQLException.
     */
    private static String value(Connection conn, String sql) throws SQLException {
        try (ResultSet rs = conn.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
