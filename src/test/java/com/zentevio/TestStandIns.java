/*
 * Shared static helpers for the integration tests. They start an embedded Elasticsearch node at
 * most once per JVM, open ConnElasticSearchUtils clients, list and drop indices, run parameterized
 * SQL, and seed source tables and job rows. Every database login uses job_user and job_pwd from
 * data.properties, and job rows go to the database at job_url.
 */
package com.zentevio;

import com.zentevio.DButilsPack.PropsUtils;
import com.zentevio.flow.config.ProFileConfig;
import com.zentevio.utils.ConnElasticSearchUtils;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.elasticsearch.search.SearchHit;

import stubs.ElasticsearchStandIn;

/** Test helpers: the in-process Elasticsearch stand-in, SQL on the MariaDB stand-in, job rows. */
public final class TestStandIns {

    /**
     * The server address has no database part. Callers append /SIBS or /ORA, or use it bare.
     */
    public static final String SOURCE_URL = "jdbc:mariadb://127.0.0.1:3306";
    private static boolean esStarted;

    /** Starts the embedded node once per JVM, unless a stand-in already listens on the port. */
    public static synchronized void startElasticsearch() throws Exception {
        if (esStarted) {
            return;
        }
        // The flag is set before the port probe, so a start that fails is not retried in the same
        // JVM.
        esStarted = true;
        // A node already listening on esurl:esport is reused, whether it runs in this JVM or
        // another process. Only a failed connect starts one here.
        try (Socket ignored = new Socket(ProFileConfig.esurl, Integer.parseInt(ProFileConfig.esport))) {
            return;
        } catch (IOException notRunning) {
            ElasticsearchStandIn.startNode();
        }
    }

    public static ConnElasticSearchUtils es() {
        ConnElasticSearchUtils es = new ConnElasticSearchUtils(ProFileConfig.esurl,
                Integer.parseInt(ProFileConfig.esport), ProFileConfig.clusterName);
        // The client comes back already initialized, and the caller owns it and must call
        // closeConnect.
        es.init();
        return es;
    }

    /** Ids of all documents of index, after a refresh. */
    public static Set<String> ids(ConnElasticSearchUtils es, String index) {
        // The refresh makes recent index and delete operations visible to the search that follows;
        // without it, fresh writes can be missed.
        es.client.admin().indices().prepareRefresh(index).get();
        Set<String> ids = new HashSet<>();
        // Only the first 1000 hits are read, so a larger index gives an incomplete set.
        for (SearchHit hit : es.client.prepareSearch(index).setSize(1000).get().getHits()) {
            ids.add(hit.getId());
        }
        return ids;
    }

    public static void dropIndex(ConnElasticSearchUtils es, String index) {
        // DeleteIndex is called only for an existing index, so a test can start clean even on its
        // first run.
        if (es.indexExists(index)) {
            es.DeleteIndex(new String[]{index});
        }
    }

    public static Connection connect(String url) throws SQLException {
        return DriverManager.getConnection(url, PropsUtils.readProps("job_user"), PropsUtils.readProps("job_pwd"));
    }

    public static void exec(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // params[i] goes to placeholder i+1, because JDBC parameter indexes start at 1.
                ps.setObject(i + 1, params[i]);
            }
            ps.execute();
        }
    }

    /** Job row id (source_id id) for table with date|time columns, and its dbconn_info row. */
    public static void addJob(int id, String table, String target, String columns) throws SQLException {
        try (Connection conn = connect(PropsUtils.readProps("job_url"))) {
            // Each row is deleted and then inserted, so rerunning a test with the same id replaces
            // its rows instead of duplicating them.
            exec(conn, "delete from RTIMEETL_INFO where id = ?", id);
            // The values are written by position: id, source_id equal to id, table, target, the
            // fixed date|time columns, then columns. This relies on the table's column order.
            exec(conn, "insert into RTIMEETL_INFO values (?, ?, ?, ?, 'date|time', ?)", id, id, table, target, columns);
            exec(conn, "delete from dbconn_info where id = ?", id);
            // The dbconn_info row with the same id points the job's source at SIBS on SOURCE_URL
            // through the MariaDB driver.
            exec(conn, "insert into dbconn_info (id, source_id, sys_driver, sys_connect, sys_database, sys_user, sys_password)"
                    + " values (?, ?, 'org.mariadb.jdbc.Driver', ?, 'SIBS', ?, ?)", id, id, SOURCE_URL,
                    PropsUtils.readProps("job_user"), PropsUtils.readProps("job_pwd"));
        }
    }

    /** A fresh SIBS table with key ACCTNO, a few columns and the date|time columns. */
    public static void createSourceTable(Connection sibs, String table) throws SQLException {
        // Dropping the table first gives each test an empty table with a known layout.
        exec(sibs, "drop table if exists " + table);
        // date and time hold six digits as yyMMdd and HHmmss, for example 230101 and 93000 for
        // 09:30:00.
        exec(sibs, "create table " + table + " (ACCTNO varchar(12) primary key, ACTYPE varchar(2), DDCTYP varchar(3),"
                + " CBAL decimal(15,2), date decimal(6,0), time decimal(6,0))");
    }

    public static void addRow(Connection sibs, String table, String acctno, int date, int time) throws SQLException {
        // Every row gets ACTYPE D, DDCTYP SAV and CBAL 10.50; only the key, date and time vary.
        exec(sibs, "insert into " + table + " values (?, 'D', 'SAV', 10.50, ?, ?)", acctno, date, time);
    }

    private TestStandIns() {
    }
}
