package com.zentevio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>功能：将时间字段转化为时间戳<p>
 *
 */
public class TimeHandle {

	// 日志的格式
	private static final Logger logger = LoggerFactory.getLogger(TimeHandle.class);

	/**
	 * Converts a "yyMMdd|HHmmss" string into epoch milliseconds by prefixing "20" and parsing it
	 * in the JVM's default time zone. It returns null when the string cannot be parsed.
	 */
	public static Long getTime(String strTime) {
		//按照|分割
		String[] strs=strTime.split("\\|");

		// A string without "|" has no second part, so reading strs[1] throws
		// ArrayIndexOutOfBoundsException.
		logger.info("获取到的第一个时间字段是："+strs[0]+"第二个时间字段是："+strs[1]);

		SimpleDateFormat  format = new  SimpleDateFormat("yyyyMMddHHmmss");  
		String time="20"+strs[0]+strs[1];  
		System.out.println("20+拼接完成的字符串为："+time);  
		Date date = null;
		try {
			date = format.parse(time);
			return date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			logger.error("时间转换异常！");
		}  
		// Reached when the time cannot be parsed: the caller gets null.
		return null;

	} 

}
