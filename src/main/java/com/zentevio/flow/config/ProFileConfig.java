/*
 * Loads the Elasticsearch settings from the `data` resource bundle once, when the class is first
 * used, into public static fields that other classes read directly. The Kafka, JDBC, pool, filter
 * and home fields are never assigned here, so they stay as empty strings.
 */
package com.zentevio.flow.config;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//获取配置文件对象信息
public class ProFileConfig {

    private static Logger log = LoggerFactory.getLogger(ProFileConfig.class);
	
	
	/**
	 * Read by every copy method in MultithreadingJob to build its Elasticsearch client, where
	 * `esport` must parse as an int.
	 */
	public static String esurl = "";
	public static String esport = "";
	public static String clusterName = "";
	public static String esIndex = "";
	public static String esType = "";
	public static String kafka_servers ="";
	public static String kafka_group_id ="";
	public static String kafka_topic ="";
	
	public static String infodriver = "";
	public static String infojdbcurl = "";
	public static String infousername = "";
	public static String infopassword = "";
	
	public static String driver = "";
	public static String jdbcurl = "";
	public static String username = "";
	public static String password = "";
	
	public static String sibsdriver = "";
	public static String sibsjdbcurl = "";
	public static String sibsusername = "";
	public static String sibspassword = "";
	
	public static String InitialSize = "";
	public static String MinIdle = "";
	public static String MaxActive = "";
	
	public static String realtimeFlagFilter = "";
	
	public static String confhome = "";
	
	/**
	 * 通过ResourceBundle读取data.properties中的es配置，其余配置项保持为空字符串
	 */
	static{
		// `getBundle` sits outside the try, so a missing bundle fails the class's static
		// initialisation instead of being logged.
		ResourceBundle rs = ResourceBundle.getBundle("data");
		try {		
			// Keys are read in this order, and `getString` throws on a missing key, so that key
			// and every key after it keep "".
			esurl = rs.getString("esurl");
			esport = rs.getString("esport");
			clusterName = rs.getString("clusterName");
			esIndex = rs.getString("esIndex");
			esType = rs.getString("esType");
			
			System.out.println(esurl);
		} catch (Exception e) {
			log.error("获取配置失败");
		}
	}
	
}
