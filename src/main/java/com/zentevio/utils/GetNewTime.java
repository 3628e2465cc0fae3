/*
 * Finds the latest value of a date and time column pair in a table, as the marker for incremental
 * loading. It returns "date|time", with the time left-padded to six digits.
 */
package com.zentevio.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>功能：获取增量字段的最大时间<p>
 *
 */
public class GetNewTime {
	
	// 日志的格式
	private static final Logger logger = LoggerFactory.getLogger(GetNewTime.class);

	public static String getTime(Connection conn,String tableName,String DateColumn) {
		
		String[] strs=DateColumn.split("\\|");

		// The inner query picks the greatest date, and the outer one takes the greatest time only
		// among rows on that date.
		String sqlmaxtime=String.format("select max(%s),max(%s) \n"
				+ "from %s where %s=(select max(%s) from %s)", 
				strs[0],strs[1],	tableName,strs[0],strs[0],tableName);
		logger.info(sqlmaxtime);
		Statement stmt=null;
		ResultSet rs=null;
		String dateVal="000000";
		String timeVal="000000";
		try {
			stmt = conn.createStatement();
			rs=stmt.executeQuery(sqlmaxtime);
			while(rs.next()) {
				dateVal=rs.getString(1);
				timeVal=rs.getString(2);
			}
			rs.close();
			stmt.close();
			
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("最大的时间字段获取失败！");
		}
		// A failed query leaves both parts at their "000000" defaults; a time such as 93015
		// becomes 093015.
		return (dateVal+"|"+StringUtils.leftPad(timeVal, 6, "0")).trim();//不够6位就左补0
	}
}
