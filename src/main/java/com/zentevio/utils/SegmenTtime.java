/*
 * Splits the span between two timestamps into cut points. Inputs are "yyMMdd|HHmmss" strings
 * without the century, and each is prefixed with "20" before parsing. The list starts with begin
 * and ends with end, and every entry is in "yyyyMMdd|HHmmss" form.
 */
package com.zentevio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>功能：按照时间间隔分割时间段<p>
 *
 */
public class SegmenTtime {
	
	// 日志的格式
	private static final Logger logger = LoggerFactory.getLogger(SegmenTtime.class);

	public static List<String> getTimesBetweenTwoTime( String begin,String end) throws ParseException{//时间段分割 (时间间隔)

		SimpleDateFormat sdf=new SimpleDateFormat ("yyyyMMdd|HHmmss");
		logger.info("begin:20"+begin+","+"20"+end);
		Long diff = (sdf.parse(20+end).getTime() - sdf.parse(20+begin).getTime())/1000;
		
		Integer intdiff=diff.intValue();
		
		List<String> lDate = new ArrayList<>();
		lDate.add(20+begin);
		Calendar  cal = Calendar.getInstance(); 
		cal.setTime(sdf.parse(20+begin));

		boolean bContinue = true;

		//当时间间隔超过30天,就将时间段分割成十份
		Integer twtime=0;
		// Spans over 30 days step by a tenth of the span, in whole seconds, which gives nine inner
		// points, or ten when the span doesn't divide evenly. Shorter spans step by the whole
		// span, so the result is just begin and end.
		if(intdiff>30*24*3600) {
			logger.info("时间间隔较大，大于一天，就将时间分成十段");
			twtime=intdiff/10;
		}else {
			logger.info("时间间隔小于一天，不对时间进行切分！");
			twtime=intdiff;
		}
		
        while (bContinue) {  
            // 秒加twtime  
            cal.add(Calendar.SECOND,twtime);
  
            // Only cut points strictly before end are added. Every entry carries the century.
            if (sdf.parse(20+end).after(cal.getTime())) {  
                 lDate.add(sdf.format(cal.getTime()));
            } else {  
                break;  
            }  
        }  

		lDate.add(20+end);
		return lDate;  
	}	
}
