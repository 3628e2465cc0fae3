/*
 * Keeps copying a source table's new rows into Elasticsearch by polling the table's time column
 * without end, for the job id passed to start. Setup reads the job row, then the connection row
 * selected by the job's source_id. It then opens a JDBC connection for the key, column-type and
 * latest-time queries, and builds a connection pool and an Elasticsearch client. Each poll reads
 * the newest time value. When that value differs from the last one seen, the window from the
 * previous end to this new time goes to a fresh MultithreadingJob over the shared pool, and
 * newtime and allendtime carry that state into the next pass.
 */
package com.zentevio.flow;

import com.zentevio.DButilsPack.ConnDruidPool;
import com.zentevio.DButilsPack.DBInFoUtills;
import com.zentevio.DButilsPack.DBUtills;
import com.zentevio.DButilsPack.PropsUtils;
import com.zentevio.flow.config.ProFileConfig;
import com.zentevio.jobthread.MultithreadingJob;
import com.zentevio.utils.ConnElasticSearchUtils;
import com.zentevio.utils.GetColumnTypeName;
import com.zentevio.utils.GetNewTime;
import com.zentevio.utils.GetTablePrimary;
import com.zentevio.utils.TimeHandle;

import java.sql.Connection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 实时表，数据的抽取
 */
public class RealTimeExtractAS400ElasticSearch {
    private static final Logger logger = LoggerFactory.getLogger(RealTimeExtractAS400ElasticSearch.class);

    /**
     * main only parses args[0] as the job id; start can also be called directly with an id.
     */
    public static void main(String[] args) {
        start(Integer.parseInt(args[0]));
    }

    /**
     * start never returns normally: after setup it enters an endless poll loop, and metadata
     * failures end the process through System.exit(1).
     */
    public static void start(int jobid) {
     logger.info("jobid:" + jobid);
 //启动系统，运行任务
     logger.info("系统开始运行");
 //借入任务表，开始调度任务系统------------------------------------------------------------------------------------------
     logger.info("开始访问任务表RTIMEETL_INFO");
 //读取调度器配置文件信息
     String driver = PropsUtils.readProps("job_driver");
     String url = PropsUtils.readProps("job_url");
     String user = PropsUtils.readProps("job_user");
     String password = PropsUtils.readProps("job_pwd");
     String table = PropsUtils.readProps("job_tablename");

     DBInFoUtills jobUtil = new DBInFoUtills();
     //获取到所有source_id，s_tablename,t_tablename,s_timecolumn,s_columns五个字段信息，作为核心数据。
     Map<String, String> map = jobUtil.GetInfo(driver, url, user, password, table, "id", jobid);
     if (map == null) {
         logger.error("任务表RTIMEETL_INFO获取数据失败！");
         logger.error("即将退出任务！");
         System.exit(1);
     }
     // source_id selects the connection row read below; a missing or non-numeric value throws
     // here.
     int mapstid = Integer.parseInt(map.get("source_id"));
     String mapstname = map.get("s_tablename");
     String mapttname = map.get("t_tablename");
     String mapstimecol = map.get("s_timecolumn");
     String mapstcol = map.get("s_columns");


     logger.info("获取到id为" + mapstid + "的所有信息");
     logger.info("\t" + mapstname + "\t" + mapttname + "\t" + mapstimecol + mapstcol);
     logger.info("开始获取源表的连接信息");
//借入连接信息表，查询连接信息，并建立自己的数据库连接池  -------------------------------------------------------------

     String conn_driver = PropsUtils.readProps("dbconn_driver");
     String conn_url = PropsUtils.readProps("dbconn_url");
     String conn_user = PropsUtils.readProps("dbconn_user");
     String conn_password = PropsUtils.readProps("dbconn_pwd");
     String conn_table = PropsUtils.readProps("table");
     logger.info("获取到的连接信息表的表名为：" + conn_table);
     /**
      * 查询连接信息表，建立源表与目标表的连接信息
      */
     DBInFoUtills connUtil = new DBInFoUtills();
     Map<String, String> mapConnSourceTarget = connUtil.GetInfo(conn_driver, conn_url, conn_user, conn_password, conn_table, "source_id", mapstid);
     if (mapConnSourceTarget == null) {
         logger.error("连接信息表conn_table获取数据失败！");
         logger.error("即将退出任务！");
         System.exit(1);
     }
     logger.info("开始建立源表连接");
     /**
      * 初始化的时候，使用JDBC建立源表连接
      */

     DBUtills util = new DBUtills();
     String sys_driver = mapConnSourceTarget.get("sys_driver");
     String sys_connect = mapConnSourceTarget.get("sys_connect");
     String sys_database = mapConnSourceTarget.get("sys_database");
     String sys_user = mapConnSourceTarget.get("sys_user");
     String sys_password = mapConnSourceTarget.get("sys_password");
     Connection conn = util.getConnection(sys_driver, sys_connect + "/" + sys_database, sys_user, sys_password);

     /**
      * 查询当前表的主键信息
      */
     logger.info("开始查询源表主键！");
     logger.info(mapstname);
     // The name is split at a literal dot: LIB.ORDERS gives schema LIB and table ORDERS, ORDERS
     // alone leaves the schema null, and parts after the second are ignored.
     String[] s_tablename = mapstname.split("\\.");
     String db = null;
     String tb = null;
     if (s_tablename.length == 1) {
         tb = s_tablename[0];
     } else {
         db = s_tablename[0];
         tb = s_tablename[1];
     }
     String key = GetTablePrimary.getPrimary(conn, db, tb);
     logger.info("当前表主键为：" + key);

     /**
      * 主键为空，则设定为新表，不考虑更新问题
      */

       if (key == null) {
             logger.error("--------------------------------------------警告！！！------------------------------------");
            logger.info("---------------------------------未获取到主键，将会把新的数据直接插入，不考虑是否为更新数据！-------------------------");
        }
     logger.info("开始获取源表指定列的数据类型");
     /**
      * 获取表、列的数据类型
      */
     GetColumnTypeName.getColumnType(conn, mapstname);
     logger.info("所有列及其数据类型已获取");
     //计算列的个数
     String[] stcols = mapstcol.split("\\|");
     Integer colsSize = stcols.length;


     logger.info("开始初始化数据库连接池");
     // The pool is filled from the connection row before init, and every batch job built in the
     // loop shares it.
     ConnDruidPool as400Pool = new ConnDruidPool();
     as400Pool.setMap(mapConnSourceTarget);
     as400Pool.init();
     logger.info("通过连接池获取源端数据库连接");
     logger.info("初始化数据库连接池结束");

     //时间戳存放处，用于获取最大、最新数据
     Long oldtime = 0L;
     Long newtime = 0L;

     //这是数据起始位置标志
     String allstartime = "000000|000000";
     String allendtime = "000000|000000";




     //*************************************************************多线程调用函数变量************************************************************** */
     MultithreadingJob multithreadingJob = null;


     logger.info("目标端默认为host:10.1.91.158,port:9300,cluster name: demo-cluster");
     logger.info("开始建立es连接，初始化一个client");
     // The port text from ProFileConfig is parsed to an int; a non-numeric value throws before the
     // loop starts.
     ConnElasticSearchUtils es = new ConnElasticSearchUtils(ProFileConfig.esurl, Integer.parseInt(ProFileConfig.esport), ProFileConfig.clusterName);
     es.init();
     logger.info("es client 初始化结束!");

//主要输出部分---------------------------------------------------------------------------------------------------------
    while (true) {

        //判断表中数据是否已经更新

        //得到表中最新数据的时间
        logger.info("*********得到核心数据最大值***********");
        // GetNewTime gives the newest value of the time column as text, and TimeHandle turns it
        // into a Long for comparison; the text form is kept as the window end.
        String time = GetNewTime.getTime(conn, mapstname, mapstimecol);
        Long timelong = TimeHandle.getTime(time);
        logger.info("获取到的最新数据的时间戳为:" +timelong);

        logger.info("timelong:" + timelong + ", newtime:" + newtime);
        // Comparing the string forms compares the Long values, whereas == on two boxed Longs could
        // compare object identity instead.
        if (timelong.toString().equals(newtime.toString())) {
            logger.info("timelong和newtime相等");
        } else {
            logger.info("timelong和newtime不相等");
        }
        logger.info("newtime :"+newtime);
        //第一次运行则newtime值为0
        if (newtime == 0) {
                logger.info("newtime为0，第一次启动！");
            } else {
                logger.info("newtime不为0，不是第一次启动！");
            }
        // When nothing changed, the loop goes straight to the next query, with no wait between
        // polls.
        if (timelong.toString().equals(newtime.toString())) {
           //表写入未发生变化，无需处理，重新检测
            logger.info("没有新数据产生，无需执行任务！");
        } else {

            if (newtime == 0) {
                logger.info("第一次启动！");
                logger.info("请确保系统中没有当前type!!!! ");
                // t_tablename holds index and type split at a pipe, e.g. idx|doc gives index idx
                // and type doc; strTable[1] is read only when the index exists, so a name with no
                // pipe fails only in that case.
                String[] strTable = mapttname.split("\\|");
                if (es.indexExists(strTable[0]) && es.isExistType(strTable[0], strTable[1])) {
                    // Both branches only log; nothing is deleted, so rows already in the type stay
                    // and new ones are added.
                    logger.info("表存在，需要清空！在这里没有清空，继续插入数据！");
                } else {
                    logger.info("索引或表不存在或索引下的表不存在！");
                }

            }




                // 当前时间，将会变为上一个新的时间
             oldtime = newtime;
             newtime = timelong;//将获取到的新的时间戳赋值给newtime
             logger.info("当前旧的时间戳更新为:" + oldtime);
             logger.info("当前新的时间戳更新为:" + newtime);

            System.out.println("正常取出一批数据");
            logger.info("正常取出一批数据");
            //用老的endtime 作为开始时间
            allstartime = allendtime;
            //endtime  则变为最新的时间
            allendtime = time;

            logger.info("得到取数范围");
            logger.info("进行线程初始化");


            logger.info("allstartime起始位置：" + allstartime);
            logger.info("allendtime结束位置：" + allendtime);
            logger.info("开启单线程任务！");
            logger.info(allstartime + "\t" + allendtime + "\t" + mapstcol + "\t" + as400Pool + "\t" + key + "\t" + mapstname + "\t" + mapttname + "\t" + mapstimecol);
            // A new job object is built for each window, all sharing one pool; its result is not
            // checked, so the loop keeps polling after each batch.
            multithreadingJob = new MultithreadingJob(allstartime, allendtime, mapstcol, as400Pool, key, mapstname, mapttname, mapstimecol);
            multithreadingJob.noMutiThreadAS400insertES();


        }
    }

    }
}
