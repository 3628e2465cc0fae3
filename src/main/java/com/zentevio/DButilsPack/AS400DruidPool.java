/*
 * Builds a shared Druid connection pool whose driver, URL, user and password are read from the
 * dbconn_info table by id. A static initializer first opens one plain JDBC connection to that
 * table, using settings from the properties file and DBUtills. Each constructor call queries that
 * connection for one id and reads the pool sizes from properties. The static getConnection then
 * hands out connections from the pool. The fields conn, stmt and rs are public static, so every
 * instance and caller shares them.
 */
package com.zentevio.DButilsPack;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AS400DruidPool {
    private final static Logger logger = LoggerFactory
            .getLogger(AS400DruidPool.class);
    private static DruidDataSource dataSource = null;
    public  static Statement stmt = null;
    public  static ResultSet rs = null;
    public  static Connection conn = null;

    static{
        // Runs once when the class loads; DBUtills.getConnection ends the process on failure, so
        // construction only starts once the lookup connection is open.
        DBUtills utils = new DBUtills();
        //建立配置表连接
        String dbconn_driver = PropsUtils.readProps("dbconn_driver");
        String dbconn_url = PropsUtils.readProps("dbconn_url");
        String dbconn_user = PropsUtils.readProps("dbconn_user");
        String dbconn_pwd = PropsUtils.readProps("dbconn_pwd");
        conn = utils.getConnection(dbconn_driver, dbconn_url, dbconn_user, dbconn_pwd);
    }

    public AS400DruidPool(String id) {
        String sql = "select s_driver,s_jdbcurl,s_usr ,s_pwd from dbconn_info  where id=?";
        String driver = "";
        String url = "";
        String user = "";
        String password = "";
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, id);
            stmt = ps;
            System.out.println(sql);
            logger.info(sql);
            rs = ps.executeQuery();
            // If several rows match the id, the last row's values win; if none match, the four
            // values keep their initial values and the pool is still built from them.
            while (rs.next()) {
                driver = rs.getString("s_driver");
                url = rs.getString("s_jdbcurl");
                user = rs.getString("s_usr");
                password = rs.getString("s_pwd");
            }
            rs.close();
            ps.close();
        }catch(SQLException e) {
            e.printStackTrace();
            logger.error("从配置表中查询源表的连接信息失败！");

        }

        logger.info("开始核心数据库连接池初始化加载");
        logger.info("从配置文件中获取数据库连接池参数，如最大连接数等");
        // parseInt throws NumberFormatException if a property value is not a decimal integer,
        // which aborts the constructor before the old pool is closed.
        int InitialSize = Integer.parseInt(PropsUtils.readProps("InitialSize"));
        int MinIdle = Integer.parseInt(PropsUtils.readProps("MinIdle"));
        int MaxActive = Integer.parseInt(PropsUtils.readProps("MaxActive"));
        // Each construction closes and replaces the static pool, so getConnection serves whichever
        // id was constructed last. getConnection cannot be used until one instance has been built.
        if (dataSource != null) {
            dataSource.close();
        }
        dataSource = new DruidDataSource();
        dataSource.setName("AS400");
        dataSource.setDriverClassName(driver);
        dataSource.setUrl(url);
        dataSource.setUsername(user);
        dataSource.setPassword(password);
        dataSource.setInitialSize(InitialSize);
        dataSource.setMinIdle(MinIdle);
        dataSource.setMaxActive(MaxActive);
        dataSource.setTestWhileIdle(false);
    }

    //获取数据库的连接
    public static Connection getConnection() {
        logger.info("开始建立核心数据库连接");
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("从源端连接池中获取连接失败！");
        }
        // Reached only after a failed checkout, so callers must handle null.
        return null;
    }

}
