/*
 * Builds a Druid connection pool for a target database whose settings are stored in a
 * configuration database. When the class loads, a static block opens the configuration connection
 * from properties. The constructor reads the dbconn_info row for the given id and sizes the pool
 * from properties; getConnection then borrows from that pool. All state is static, so the most
 * recently constructed instance decides which database getConnection reaches.
 */
package com.zentevio.utils;

import com.alibaba.druid.pool.DruidDataSource;
import com.zentevio.DButilsPack.DBUtills;
import com.zentevio.DButilsPack.PropsUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * oracle 数据库连接池
 */
public class OracleDruidPool {

	private static final Logger logger = LoggerFactory.getLogger(OracleDruidPool.class);

	/**
	 * Static, so each new instance closes and replaces the pool used by getConnection.
	 */
	private static DruidDataSource dataSource=null;
	/**
	 * These keep the last lookup's statement and result set, both of which are closed once the row
	 * has been read.
	 */
	public static Statement stmt=null;
	public static ResultSet rs=null;
	/**
	 * Holds the configuration database connection from the static block; getConnection hands
	 * out pooled connections without touching it.
	 */
	public static  Connection conn=null;
	public static String type="";
	private static String t_url="";
	private static String t_port_driver="";
	private static String t_clusterName_user="";
	private static String t_esdb_pwd="";


	/**
	 * 获取配置库的连接
	 */
	static{

		DBUtills utils = new DBUtills();
		String dbconn_driver=PropsUtils.readProps("dbconn_driver");
		String dbconn_url=PropsUtils.readProps("dbconn_url");
		String dbconn_user=PropsUtils.readProps("dbconn_user");
		String dbconn_pwd=PropsUtils.readProps("dbconn_pwd");
		conn = utils.getConnection(dbconn_driver, dbconn_url, dbconn_user,dbconn_pwd);
	}



	/**
	 *初始化参数
	 * 获取表具体的值
	 */
	public OracleDruidPool(String id){
		//通过id获取本次任务所连接的库类型/url/端口或driver/集群名称或schema/用户密码
		String sql="select type,t_url,t_port_driver,"
				+ "t_clusterName_user,t_esdb_pwd from dbconn_info where id=?";
		try {
			PreparedStatement ps=conn.prepareStatement(sql);
			ps.setString(1, id);
			stmt=ps;
			System.out.println(sql);
			logger.info(sql);
			rs=ps.executeQuery();
			// If several rows match the id, the last one wins. If none match, the fields keep
			// their previous values, which start out empty.
			while(rs.next()){
				type=rs.getString("type");
				t_url=rs.getString("t_url");
				t_port_driver=rs.getString("t_port_driver");
				t_clusterName_user=rs.getString("t_clusterName_user");
				t_esdb_pwd=rs.getString("t_esdb_pwd");
			}
			rs.close();
			ps.close();

		}catch(SQLException e){
			e.printStackTrace();
			logger.error("源表的连接信息查询失败！");
			logger.error("任务结束！");
			System.exit(1);
		}

		logger.info("开始初始化连接池！");
		// Integer.parseInt throws NumberFormatException if a pool size property is not a whole
		// number, and nothing here catches it.
		int InitialSize = Integer.parseInt(PropsUtils.readProps("InitialSize"));
		int MinIdle = Integer.parseInt(PropsUtils.readProps("MinIdle"));
		int MaxActive = Integer.parseInt(PropsUtils.readProps("MaxActive"));
		//创建一个数据源
		if(dataSource!=null){
			dataSource.close();
		}
		dataSource = new  DruidDataSource();
		dataSource.setName("目标表");
		// For this pool, t_port_driver serves as the JDBC driver class name and t_clusterName_user
		// as the user name.
		dataSource.setDriverClassName(t_port_driver);
		dataSource.setUrl(t_url);
		dataSource.setUsername(t_clusterName_user);
		dataSource.setPassword(t_esdb_pwd);
		dataSource.setInitialSize(InitialSize);
		dataSource.setMinIdle(MinIdle);
		dataSource.setMaxActive(MaxActive);
		dataSource.setTestWhileIdle(false);
	}



	/**
	 * 数据库连接函数
	 * @return 返回的数据库链接
	 */
	public static Connection getConnection(){


		logger.info("oracle数据库连接函数");
		Connection conn=null;
		try {
			// Needs a constructor call first, because dataSource stays null until then.
			conn=dataSource.getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("目标端数据库连接池建立失败！");
			logger.error("任务结束！");
			System.exit(1);
		}			

		return conn;
	}

}
