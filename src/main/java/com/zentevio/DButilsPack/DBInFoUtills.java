/*
 * Reads one row of a configuration table over plain JDBC and returns it as a map from lower-case
 * column label to string value. Each call loads the driver class, opens its own connection and
 * closes it before returning, so no state is kept between calls.
 */
package com.zentevio.DButilsPack;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询配置库中的一行信息（任务表、连接信息表）
 */
public class DBInFoUtills {

    private final static Logger logger = LoggerFactory
            .getLogger(DBInFoUtills.class);

    /**
     * @return the row of table whose column equals value, as lower-case column name to string
     * value; null when the query fails or no row matches
     */
    public Map<String, String> GetInfo(String driver, String url, String user, String password,
                                       String table, String column, Object value) {
        // Only value is bound as a parameter; table and column go into the SQL text. For example,
        // RTIMEETL_INFO and id give select * from RTIMEETL_INFO where id = ?.
        String sql = String.format("select * from %s where %s = ?", table, column);
        logger.info(sql);
        try {
            Class.forName(driver);
            try (Connection conn = DriverManager.getConnection(url, user, password);
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setObject(1, value);
                ResultSet rs = ps.executeQuery();
                // Only the first matching row is read, and any later rows are ignored.
                if (!rs.next()) {
                    logger.error("表" + table + "中没有" + column + "为" + value + "的数据！");
                    return null;
                }
                ResultSetMetaData meta = rs.getMetaData();
                Map<String, String> map = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Keys are lower-cased, so callers can read s_tablename whatever case the
                    // database reports. The LinkedHashMap keeps the column order.
                    map.put(meta.getColumnLabel(i).toLowerCase(), rs.getString(i));
                }
                return map;
            }
        } catch (Exception e) {
            logger.error("查询表" + table + "失败：" + e);
            return null;
        }
    }
}
