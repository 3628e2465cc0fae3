/*
 * Copies rows from a source table taken from a Druid pool into an Elasticsearch index, one JSON
 * document per row. Each of the three copy methods takes a connection, runs a query built from the
 * pipe-separated column list, and keys each row's values by position with those column names. It
 * queues each document with `insertBatch`, calls `insertOfEnd` once after the last row, and in
 * `finally` closes the client and the connection. `run` calls the windowed copy, so one instance
 * per time window can run as its own thread. The time-window methods split `startime` and
 * `endtime`, which the shorter constructor leaves null.
 */
package com.zentevio.jobthread;

import com.alibaba.fastjson.JSONObject;
import com.zentevio.DButilsPack.ConnDruidPool;
import com.zentevio.flow.config.ProFileConfig;
import com.zentevio.utils.ConnElasticSearchUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultithreadingJob extends Thread{
	private static final Logger logger = LoggerFactory.getLogger(MultithreadingJob.class);
	/**
	 * Two pipe-separated parts, for example "20230101|0800": a date compared with the first
	 * `columnTimeStamp` column and a time compared with the second.
	 */
	private String startime;
	private String endtime;
	/**
	 * Pipe-separated names that serve both as the SELECT list and, in the same order, as JSON
	 * keys.
	 */
	private String columns;
	private ConnDruidPool as400pool;
	/**
	 * Name of the column whose value becomes the document id; when null, a null id is passed to
	 * `insertBatch`.
	 */
	private String primarykey;
	private String s_table;
	/**
	 * "index|type", split into the target index and type.
	 */
	private String t_table;
	private String columnTimeStamp;
	
	/**
	 * Leaves the window fields null, so only `noMutiThreadAS400AllinsertES` can run with this
	 * constructor.
	 */
	public MultithreadingJob(String columns, ConnDruidPool as400pool,
		String primarykey, String s_table, String t_table,String columnTimeStamp){
		this.as400pool = as400pool;
		this.columns = columns;
		this.primarykey = primarykey;
		this.s_table = s_table;
		this.t_table = t_table;
		this.columnTimeStamp = columnTimeStamp;
	}
	
	public MultithreadingJob(String startime, String endtime, String columns, ConnDruidPool as400pool,
			String primarykey, String s_table, String t_table, String columnTimeStamp){

		this.startime = startime;
		this.endtime = endtime;
		this.as400pool = as400pool;
		this.columns = columns;
		this.primarykey = primarykey;
		this.s_table = s_table;
		this.t_table = t_table;
		this.columnTimeStamp = columnTimeStamp;

	}
	
	/**
	 * 增量抽取数据入es(单线程)
	 * 使用成员变量内的参数
	 * @return 查询或读取失败时为false，否则为null
	 */
	public Boolean noMutiThreadAS400insertES(){
		
		// For example "ID|NAME|AMT" becomes "ID,NAME,AMT" for the SELECT list.
		String col = this.columns.replace('|',',');
		String[] coltime = this.columnTimeStamp.split("\\|");
		String[] startimes = this.startime.split("\\|");
		String[] endtimes = this.endtime.split("\\|");
		String[] index_type = this.t_table.split("\\|");

		
		logger.info("获取as400连接");
		Connection sibsconn = as400pool.getSourceConnection();
		Statement as400stmt = null;

		logger.info("初始化es连接");
		// `esport` is parsed here, before the try, so a non-numeric value throws out of the
		// method.
		ConnElasticSearchUtils connES = new ConnElasticSearchUtils(ProFileConfig.esurl, Integer.parseInt(ProFileConfig.esport), ProFileConfig.clusterName);
		connES.init();

		try {
			as400stmt = sibsconn.createStatement();
			//根据增量时间标签，查找时间范围内的增量数据
			String sibssql = String.format("select %s from %s where %s > %s  and %s <= %s or ( %s = %s and %s > %s and %s <= %s)",col, s_table, coltime[0], startimes[0], coltime[0], endtimes[0], coltime[0], startimes[0], coltime[1],
				startimes[1], coltime[1], endtimes[1]);
			// AND binds tighter than OR, and the values go in unquoted. With columns D|T, start
			// 20230101|0800 and end 20230101|1200, the date range is empty and only rows with
			// D=20230101 and T in (0800,1200] match.
			logger.info("从源表取数据的sql语句为：" + sibssql);
			ResultSet as400rs = as400stmt.executeQuery(sibssql);
			String[] cols = columns.split("\\|");
			int collen = cols.length;
			logger.info("开始向es插入数据！");		
			while(as400rs.next()) {
				JSONObject jsonObj = new JSONObject();
				// JDBC columns start at 1 and `cols` at 0, so the SELECT order keeps each value
				// under its own name.
				for (int j = 1; j <= collen; j++) {
					jsonObj.put(cols[j-1], as400rs.getObject(j));
				}
				
				System.out.println("json字符串为：" + jsonObj);
				// The id is the key column's value as a string, so `primarykey` must be one of the
				// names in `columns`.
				connES.insertBatch(index_type[0], index_type[1], primarykey == null ? null : jsonObj.getString(primarykey), jsonObj.toString());
			}
			
			connES.insertOfEnd();
			logger.info("数据插入完成！");
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("SQL处理失败");
			return false;
		}finally {
			connES.closeConnect();
			if (sibsconn != null){
				try {
					sibsconn.close();
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error("源端数据库关闭异常！");
				}
			}
		}
		// Success yields null, not true, so a caller must test for false.
		return null;
	}
	
	
	/**
	 * 全量抽取数据入es(单线程)
	 * 使用成员变量内的参数
	 * @return 查询或读取失败时为false，否则为null
	 */
	public Boolean noMutiThreadAS400AllinsertES(){
		
		String col = this.columns.replace('|',',');
		String[] coltime = this.columnTimeStamp.split("\\|");
		String[] index_type = this.t_table.split("\\|");

		
		logger.info("获取as400连接");
		Connection sibsconn = as400pool.getSourceConnection();
		Statement as400stmt = null;

		logger.info("初始化es连接");
		ConnElasticSearchUtils connES = new ConnElasticSearchUtils(ProFileConfig.esurl, Integer.parseInt(ProFileConfig.esport), ProFileConfig.clusterName);
		connES.init();

		try {
			as400stmt = sibsconn.createStatement();
			//查询源表全部数据
			String sibssql = String.format("select %s from %s",col, s_table);
			logger.info("从源表取数据的sql语句为：" + sibssql);
			ResultSet as400rs = as400stmt.executeQuery(sibssql);
			String[] cols = columns.split("\\|");
			int collen = cols.length;
			logger.info("开始向es插入数据！");		
			while(as400rs.next()) {
				JSONObject jsonObj = new JSONObject();
				for (int j = 1; j <= collen; j++) {
					jsonObj.put(cols[j-1], as400rs.getObject(j));
				}
				
				connES.insertBatch(index_type[0], index_type[1], primarykey == null ? null : jsonObj.getString(primarykey), jsonObj.toString());
			}
			
			connES.insertOfEnd();
			logger.info("数据插入完成！");
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("SQL处理失败");
			return false;
		}finally {
			connES.closeConnect();
			if (sibsconn != null){
				try {
					sibsconn.close();
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error("源端数据库关闭异常！");
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Windowed copy used by `run`, built like the incremental query but with the dates shortened.
	 * Unlike the other methods it returns true on success.
	 */
	public Boolean AS400insertES(){
		
		logger.info("线程：" + startime + "--" + endtime + "开始从数据池得到sibs连接");
		Connection sibsconn = as400pool.getSourceConnection();
		logger.info("线程：" + startime + "--" + endtime + "从数据池得到sibs连接");
		logger.info("线程：" + startime + "--" + endtime + "初始化client");
		// Each call builds its own client, so concurrent threads share only the connection pool.
		ConnElasticSearchUtils connES = new ConnElasticSearchUtils(ProFileConfig.esurl, Integer.parseInt(ProFileConfig.esport), ProFileConfig.clusterName);
		connES.init();
		logger.info("线程：" + startime + "--" + endtime + "初始化client成功！");
		Statement stmt = null;
		String col = this.columns.replace('|',',');
		String[] coltime = this.columnTimeStamp.split("\\|");
		String[] startimes = this.startime.split("\\|");
		String[] endtimes = this.endtime.split("\\|");
		String[] index_type = this.t_table.split("\\|");
		try {
			logger.info("线程：" + startime + "--" + endtime + "核心数据到ES，开始etl");
            logger.info("从as400获取到一批数据！");
			// substring(2) drops the century of the start/end dates, e.g. "20231231" gives "231231".
			// Same form as the incremental query, so windows spanning days keep every time of day.
			String sql = String.format("select %s from %s where %s > %s and %s <= %s or ( %s = %s and %s > %s and %s <= %s)", col,
				s_table, coltime[0], startimes[0].substring(2), coltime[0],endtimes[0].substring(2), coltime[0], startimes[0].substring(2), coltime[1],startimes[1], coltime[1],endtimes[1]);
            logger.info("从源表取数据的sql语句为：" + sql);
            stmt = sibsconn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            logger.info("将columns转换为可以插入Es的json字符串");
			        	
            String[] cols = columns.split("\\|");
            int count = cols.length;
            System.out.println("count is " + count);
            logger.info("开始执行connES.insertOne批量插入es " + count);
            while(rs.next()) {
            	System.out.println("********************************");
            	// Prints the first selected column of each row to standard output.
            	System.out.println(rs.getString(1));
            	JSONObject jsonObj =  new JSONObject();     	
                for (int i = 1; i <= count; i++) {
                    jsonObj.put(cols[i-1], rs.getObject(i));
                }     
                connES.insertBatch(index_type[0], index_type[1], primarykey == null ? null : jsonObj.getString(primarykey), jsonObj.toString());
            }
            connES.insertOfEnd();
        }catch(SQLException e){
        	logger.info("线程：" + startime + "--" + endtime + "SQL处理失败");
        	logger.error(e.getMessage());
            return false;
        }finally {
            connES.closeConnect();
            if(sibsconn!=null) {
                try {
                	logger.info("关闭连接，退出任务！");
					sibsconn.close();
				} catch (SQLException e) {
					e.printStackTrace();
                	logger.error("获取连接异常,当前线程即将退出！");
                    // A failed close ends the whole JVM, which stops every other running job
                    // thread too.
                    System.exit(1);
				}
            }
        }
		
		// Returned whenever the rows were read; an SQL failure returns false instead.
		return true;
	}

	/**
	 * The result of `AS400insertES` is discarded, so a failed window shows only in the log.
	 */
	@Override
	public void run() {
		logger.info("线程：" + startime + "--" + endtime + "，线程开始");
		AS400insertES();
		logger.info("线程：" + startime + "--" + endtime + "，线程结束");
	}
}
