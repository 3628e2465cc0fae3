/*
 * JDBC helpers that open connections and copy rows from a source connection to a target one.
 * getConnection loads a driver and opens a DriverManager connection, and delora runs a single
 * update statement. sisb2ora copies row by row, deleting the matching target row before each
 * insert. sisbmerge2ora binds every source row into one batch and commits it as a single
 * transaction. getConnection and delora end the process on failure, while the two copy methods
 * return false.
 */
package com.zentevio.DButilsPack;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtills {

    private final static Logger logger = LoggerFactory
            .getLogger(DBUtills.class);

    public Connection getConnection(String driver,String url,String username,String password){
        Connection conn =null;
        try {
            // Loading the driver class by name registers drivers that do not register themselves;
            // an unknown class name goes to the ClassNotFoundException branch.
            Class.forName(driver);
            conn= DriverManager.getConnection(url,username,password);
            if(conn!=null) {
                logger.info("连接获取成功！");
            }
            return conn;
        }catch (ClassNotFoundException e){
            e.printStackTrace();
            logger.error("连接数据库时出现类找不到错误！");
            // On either failure the process ends with status 1 instead of passing the error to the
            // caller.
            System.exit(1);
        }catch(SQLException e){
            e.printStackTrace();
            logger.error("SQL语句不合法错误！");
            System.exit(1);
        }
        return null;
    }

    /**
     * Runs any update SQL passed in, not only deletes; the logged count is the number of rows
     * executeUpdate reports as affected.
     */
    public Boolean delora(Connection conn ,String sql){
        PreparedStatement ps = null;
        Boolean delflag = false;
        try {
            ps = conn.prepareStatement(sql);
            int i = ps.executeUpdate();
            logger.info("清表完成！完成"+i+"条数据的删除！");
            delflag = true;
            return delflag;
        }catch (SQLException e){
            e.printStackTrace();
            logger.info("清表处理失败");
            // Exits on failure, so false is not returned in a normal run, and finally does not run.
            System.exit(1);
            delflag = false;
            return delflag;
        }finally {
            if(ps!=null){
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    // 逐行先删除目标表中的对应记录，再插入源端数据
    public Boolean sisb2ora(Connection sibsconn ,Connection oraconn,String sibssql,String orasql){
        // Only the source result set and statement are closed in finally; the target statements
        // are closed on the success path.
        Statement as400stmt = null;
        ResultSet as400rs = null;
        PreparedStatement oraps = null;
        PreparedStatement oradelps = null;
        Boolean flag = false;
        try{

            System.out.println("connect!  sql exec");
            logger.info("connect!  sql exec");
            as400stmt = sibsconn.createStatement();
            System.out.println(sibssql);
            logger.info(sibssql);
            as400rs = as400stmt.executeQuery(sibssql);       //执行sql语句

            System.out.println(orasql);
            logger.info(orasql);
            oraps = oraconn.prepareStatement(orasql);

            String sqldelora =null;

            // The column count is read once; the order of the source columns sets the order in
            // which values are bound below.
            int columnnum = as400rs.getMetaData().getColumnCount();
            System.out.println("columnnum:"+columnnum);
            while (as400rs.next()){
                // LinkedHashMap keeps column order for positional binding. Duplicate column names
                // share one entry, keeping the first position but the last value: for columns A,
                // B, A the map has two entries, and A holds the third value.
                Map<String, Object> map = new LinkedHashMap<>();
                for(int i =1;i<=columnnum;i++){
                    String colname = as400rs.getMetaData().getColumnName(i);
                    map.put(colname,as400rs.getObject(i));
                }

                // Each source row must expose ACCTNO, ACTYPE and DDCTYP; String.valueOf turns a
                // missing key or SQL NULL into the text "null", which is then matched literally.
                sqldelora = "DELETE FROM SIBS_DDMEMO_TEST WHERE ACCTNO = ? AND ACTYPE=? AND DDCTYP =?";
                oradelps = oraconn.prepareStatement(sqldelora);
                oradelps.setString(1, String.valueOf(map.get("ACCTNO")));
                oradelps.setString(2, String.valueOf(map.get("ACTYPE")));
                oradelps.setString(3, String.valueOf(map.get("DDCTYP")));
                oradelps.executeUpdate();
                oradelps.close();


                int colnum = 1;
                // orasql must have exactly as many placeholders as there are map entries, in
                // source-column order; with duplicate names there are fewer entries than columns.
                for (Object value : map.values()) {
                    oraps.setObject(colnum, value);  // colnum 是从1开始的，不是从0开始的
                    colnum++;
                }
                oraps.executeUpdate();
            }

            oraps.close();
            flag=true;
            return flag;
        }catch (SQLException e){
            e.printStackTrace();
            System.out.println("SQL处理失败");
            logger.info("SQL处理失败");
            logger.error(e.getMessage());
            return flag;
        }finally {
            if(as400rs!=null){
                try {
                    as400rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(as400stmt!=null){
                try {
                    as400stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //此处要处理插入和更新的情况，合并sql merge into exec
    public Boolean sisbmerge2ora(Connection sibsconn ,Connection oraconn,String sibssql,String orasql){
        Statement as400stmt = null;
        ResultSet as400rs = null;
        PreparedStatement oraps = null;
        Boolean flag = false;
        try{
            // 禁用自动提交，开启批量操作事务
            oraconn.setAutoCommit(false);
            System.out.println("connect!  sql exec");
            logger.info("connect!  sql exec");
            as400stmt = sibsconn.createStatement();
            System.out.println(sibssql);
            logger.info(sibssql);
            as400rs = as400stmt.executeQuery(sibssql);       //执行sql语句

            oraps = oraconn.prepareStatement(orasql);

            int columnnum = as400rs.getMetaData().getColumnCount();
            System.out.println("columnnum:"+columnnum);
            while (as400rs.next()){

                for(int i =1;i<=columnnum;i++){
                    // Binding is purely by position: source column i fills placeholder i, so
                    // orasql needs exactly columnnum placeholders in matching order, and no names
                    // are checked.
                    oraps.setObject(i, as400rs.getObject(i));
                }
                oraps.addBatch();
            }
            // All rows are held in the batch until this single call; with no source rows an empty
            // batch runs and the commit still happens.
            oraps.executeBatch();
            // 处理完成后提交事务
            oraconn.commit();

            flag=true;
            return flag;
        }catch (SQLException e){
            e.printStackTrace();
            System.out.println("SQL处理失败");
            logger.info("SQL处理失败");
            logger.error(e.getMessage());
            try {
                // The rollback undoes the whole batch; if the rollback itself fails, that is only
                // printed and false is still returned.
                oraconn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            return flag;
        }finally {
            try {
                // Autocommit is set to true on every exit, whatever it was before the call, so the
                // connection is handed back in autocommit mode.
                oraconn.setAutoCommit(true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if(oraps!=null){
                try {
                    oraps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(as400rs!=null){
                try {
                    as400rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if(as400stmt!=null){
                try {
                    as400stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
