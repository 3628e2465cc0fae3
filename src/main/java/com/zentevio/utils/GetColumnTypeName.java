/*
 * Reads a table's column names and database type names from the metadata of a full-table query.
 * getColumnType returns them in column order in an insertion-ordered map. It returns null when the
 * table has no rows, and any SQL failure ends the process with status 1.
 */
package com.zentevio.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>功能：获取源表中的列名与列类型名字<p>
 *
 */
public class GetColumnTypeName {

	// 日志的格式
	private static final Logger logger = LoggerFactory.getLogger(GetColumnTypeName.class);

	public static Map getColumnType(Connection conn,String tablename){

		ResultSet rs = null;//结果集
		int i=0;//列长度
		try {
			Statement stmt = conn.createStatement();  
			String sql = String.format("select * from %s",tablename);//查询全表以获取列信息
			rs = stmt.executeQuery(sql);

			i = rs.getMetaData().getColumnCount();//数据库列
			System.out.println("此表一共"+i+"列");
		} catch (Exception e1) {
			e1.getStackTrace();
			logger.error("获取列及类型失败,退出程序！");
			logger.error(e1.toString());
			System.exit(1);
		}
		//通过结果集获取列名与类型，表中无数据时返回null
		try {
			// The metadata is read only after a first row is fetched, so an empty table yields
			// null even though its columns exist.
			if(rs.next()){
				Map mapColumnMess=new LinkedHashMap();//保存列名映射关系的map
				// JDBC column indexes start at 1, so the loop runs from 1 through the column count
				// inclusive.
				for(int j=1;j<=i;j++){
					String columnName=rs.getMetaData().getColumnName(j);//列名
					String columnType=rs.getMetaData().getColumnTypeName(j);//列类型
					logger.info("列名："+columnName+",数据类型："+columnType);//输出列名与类型
					mapColumnMess.put(columnName, columnType);//将列名与列类型存入map
				}
				return mapColumnMess;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("获取的结果集发生错误！");
			System.exit(1);
		}
		return null;

	}
}
