/*
 * Keeps one static Druid pool for the source database. Its connection settings come from a map
 * given to setMap, under the keys sys_driver, sys_connect, sys_user and sys_password, and its pool
 * sizes come from the InitialSize, MinIdle and MaxActive properties. Calls must go setMap, then
 * init, then getSourceConnection. Every field is static, so all instances share one map and one
 * pool.
 */
package com.zentevio.DButilsPack;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnDruidPool {

    private static int InitialSize = 0;
    private static int MinIdle = 0;
    private static int MaxActive = 0;

    private static String s_driver = "";
    private static String s_url = "";
    private static String s_user = "";
    private static String s_password = "";

    private static String t_driver = "";
    private static String t_url = "";
    private static String t_user = "";
    private static String t_password = "";
    private final static Logger logger = LoggerFactory
            .getLogger(ConnDruidPool.class);
    private static DruidDataSource dataSource = null;
    private static Map<String,String> map;

    public static Map<String, String> getMap() {
        return map;
    }

    /**
     * Stores the caller's raw map itself in the static field. Any instance's call therefore
     * changes the map for all instances, and later edits to the map are picked up by the next
     * init.
     */
    public void setMap(Map map) {
        ConnDruidPool.map = map;
    }

    public ConnDruidPool() {
    }

    /**
     * setMap must run first, or map.get throws a NullPointerException. Calling init again closes
     * and replaces the shared pool.
     */
    public void init(){
        logger.info("核心数据库连接池初始化加载");

        s_driver = map.get("sys_driver");
        s_url = map.get("sys_connect");
        s_user = map.get("sys_user");
        s_password = map.get("sys_password");
        InitialSize = Integer.parseInt(PropsUtils.readProps("InitialSize"));
        MinIdle = Integer.parseInt(PropsUtils.readProps("MinIdle"));
        MaxActive = Integer.parseInt(PropsUtils.readProps("MaxActive"));

        logger.info("InitialSize:"+InitialSize);
        logger.info("MinIdle:"+MinIdle);
        logger.info("MaxActive:"+MaxActive);

        logger.info("源表连接信息为：");
        logger.info("s_driver:"+s_driver);
        logger.info("s_url:"+s_url);
        logger.info("s_user:"+s_user);
        // Only the password is masked; the driver, URL and user go to the log in full.
        logger.info("s_password:******");


        // Closing the previous pool before replacing it releases its connections, so repeated init
        // calls do not leave pools open.
        if (dataSource != null) {
            dataSource.close();
        }
        dataSource = new DruidDataSource();
        dataSource.setName("Source");
        dataSource.setDriverClassName(s_driver);
        dataSource.setUrl(s_url);
        dataSource.setUsername(s_user);
        dataSource.setPassword(s_password);
        dataSource.setInitialSize(InitialSize);
        dataSource.setMinIdle(MinIdle);
        dataSource.setMaxActive(MaxActive);
        dataSource.setTestWhileIdle(false);
    }

    /**
     * 源表数据库连接池
     * @return 源端数据库连接
     */
    public Connection getSourceConnection() {
        logger.info("源端数据库连接函数");
        try {
            // Throws NullPointerException if init has never run, because dataSource is still null.
            return dataSource.getConnection();
        } catch (SQLException e) {
            e.printStackTrace();
            logger.error("目标端数据库连接池建立失败！");
            logger.error("程序中止退出！");
            // Exits with status 1, so a normal run never returns null to callers.
            System.exit(1);
        }
        return null;
    }
}
