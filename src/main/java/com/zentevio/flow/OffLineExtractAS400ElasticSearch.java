/*
 * Runs one full load of a single source table into Elasticsearch, for the job id given as the
 * first program argument. It reads the job row from the job table, then the connection row named
 * by that job's source_id. It opens a JDBC connection to the source database, looks up the table's
 * primary key and column types, and builds a connection pool and an Elasticsearch client. The
 * loading itself is handed to MultithreadingJob with no time range. The process exits with status
 * 1 when either metadata lookup returns null or the load reports FALSE.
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
import com.zentevio.utils.GetTablePrimary;

import java.sql.Connection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 离线表，数据的一次性批量抽取工具
 */
public class OffLineExtractAS400ElasticSearch {
    private static final Logger logger = LoggerFactory.getLogger(OffLineExtractAS400ElasticSearch.class);


    public static void main(String[] args) {
        // args[0] must hold an integer; a missing or non-numeric argument throws before anything
        // is logged.
        int jobid = Integer.parseInt(args[0]);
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

        // GetInfo is given the key column "id" and the job id, so the job row is selected by its
        // id, and the returned map is read by column name below.
        DBInFoUtills jobUtil = new DBInFoUtills();
        //获取到所有source_id，s_tablename,t_tablename,s_timecolumn,s_columns五个字段信息，作为核心数据。
        Map<String, String> map = jobUtil.GetInfo(driver, url, user, password, table, "id", jobid);
        // A null map means the job row could not be read, and the process then exits with status
        // 1.
        if (map == null) {
            logger.error("任务表RTIMEETL_INFO获取数据失败！");
            logger.error("即将退出任务！");
            System.exit(1);
        }
        // source_id links the job to its row in the connection table, which is read below with the
        // key column source_id; a missing or non-numeric value throws here.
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
        // The source name is split at a literal dot: LIB.ORDERS gives schema LIB and table ORDERS,
        // ORDERS alone leaves the schema null, and any parts after the second are ignored.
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
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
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
        // The pool is given the same connection row as the JDBC connection above, and setMap is
        // called before init so that row is in place when the pool starts.
        ConnDruidPool as400Pool = new ConnDruidPool();
        as400Pool.setMap(mapConnSourceTarget);
        as400Pool.init();
        logger.info("通过连接池获取源端数据库连接");
        logger.info("初始化数据库连接池结束");

        logger.info("目标端默认为host:10.1.91.158,port:9300,cluster name: demo-cluster");
        logger.info("开始建立es连接，初始化一个client");
        // Host, port and cluster name come from ProFileConfig; the port text is parsed to an int,
        // and a non-numeric value throws before the client exists.
        ConnElasticSearchUtils es = new ConnElasticSearchUtils(ProFileConfig.esurl, Integer.parseInt(ProFileConfig.esport), ProFileConfig.clusterName);
        es.init();
        logger.info("es client 初始化结束!");

    //*************************************************************多线程调用函数变量************************************************************** */
        MultithreadingJob multithreadingJob = null;


        logger.info("开启单线程任务！");
        logger.info(mapstcol + "\t" + as400Pool + "\t" + key + "\t" + mapstname + "\t" + mapttname + "\t" + mapstimecol);
        // This constructor takes no start or end time, and the method called next is the
        // whole-table load; the pool, key and table names are passed as read above.
        multithreadingJob = new MultithreadingJob(mapstcol, as400Pool, key, mapstname, mapttname, mapstimecol);
        Boolean loaded = multithreadingJob.noMutiThreadAS400AllinsertES();
        // The client is closed before the status check, so it is closed whether or not the process
        // then exits with status 1.
        es.closeConnect();
        // Boolean.FALSE.equals treats a null result as success: only an explicit FALSE exits with
        // status 1, otherwise main returns normally.
        if (Boolean.FALSE.equals(loaded)) {
            System.exit(1);
        }
    }
}
