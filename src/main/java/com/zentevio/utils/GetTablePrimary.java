package com.zentevio.utils;

import java.sql.Connection;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>功能:获取主键</p>
 */

public class GetTablePrimary {

	// 日志的格式
	private static final Logger logger = LoggerFactory.getLogger(GetTablePrimary.class);

	/**
	 * 获取主键
	 * @param conn
	 * @param dbname
	 * @param tablename
	 */
	public static String getPrimary(Connection conn,String dbname,String tablename){
		String str="";
		// Catalog is null and dbname is used as the schema. JDBC orders the key columns by
		// COLUMN_NAME, and only the first one is returned. The result set is closed on both returns.
		try (ResultSet  primary=conn.getMetaData().getPrimaryKeys(null, dbname, tablename)) {
			if(primary.next()) {
				System.out.print("数据库名称:"+primary.getString("TABLE_CAT")+"                  ");
				System.out.print("表名称:"+primary.getString("TABLE_NAME")+"                  ");
				System.out.print("主键列的名称:"+primary.getString("COLUMN_NAME")+"                  ");
				System.out.print("类型:"+primary.getString("PK_NAME")+"                  ");
				return primary.getString("COLUMN_NAME");
			}else {
				// A table without a primary key gives null, which callers must handle.
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("获取主键失败,推出程序！");
			System.exit(1);
		}
		return null;
	}
}
