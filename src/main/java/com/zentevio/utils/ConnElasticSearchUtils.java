package com.zentevio.utils;

import com.zentevio.bean.TypeMapping;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.deletebyquery.DeleteByQueryAction;
import org.elasticsearch.action.deletebyquery.DeleteByQueryRequestBuilder;
import org.elasticsearch.action.deletebyquery.DeleteByQueryResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.AdminClient;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.junit.After;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>es的操作方法库(单条插入、批量插入、查询、删除)<p>
 * <p>插入失败时捕获异常并停止程序<p>
 *
 */

public class ConnElasticSearchUtils {

	// 日志的格式
	private static final Logger logger = LoggerFactory.getLogger(ConnElasticSearchUtils.class);

	/**
	 * Each instance has its own host, port, cluster name, client and pending bulk, so instances
	 * used by concurrent threads do not disturb one another.
	 */
	public String HOST="";
	public int PORT=0;
	public String cluster_name="";
	public TransportClient client = null;
	public BulkRequestBuilder bulkRequest=null;
	/**
	 * Counts the documents this instance added by insertBatch, so insertOfEnd depends on its
	 * remainder modulo 1000.
	 */
	public int count=0;

	static {
		// Transport clients built at once in one JVM would race on Netty's processor count.
		System.setProperty("es.set.netty.runtime.available.processors", "false");
	}

	/**
	 * constructor
	 * @param HOST
	 * @param PORT
	 * @param cluster_name
	 */
	public ConnElasticSearchUtils(String HOST, int PORT, String cluster_name) {

		// An empty or null host is only logged, and the field keeps its default "".
		if("".equals(HOST) || HOST==null) {
			logger.error("es的ip地址未获得（ConnElasticSearchUtils）");
		}else {
			this.HOST = HOST;
		}
		if("".equals(cluster_name) || cluster_name==null) {
			logger.error("es的集群名称未获得（ConnElasticSearchUtils）");
		}else {
			this.cluster_name = cluster_name;
		}
		// The port is stored unchecked, so 0 is passed on to init as it is.
		this.PORT = PORT;
	}

	/**
	 * <p>构造连接实例</p>
	 */
	public void init(){
		// Must run before any other method, since all of them use client and the batch methods
		// also need bulkRequest.
		try {
			//设置集群名称  
			Settings  setting = Settings.builder().put("cluster.name", this.cluster_name)
					//自动感知
					.put("client.transport.sniff", true).build();
			//创建client  
			client = new PreBuiltTransportClient(setting)
			.addTransportAddresses(new InetSocketTransportAddress(InetAddress.getByName(HOST), PORT));
			logger.info("client 客户端创建成功！");
			//bulk请求对象
			bulkRequest = client.prepareBulk();
			logger.info("初始化一个跑批数据包bulkRequest！");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			logger.error("创建ElasticSearch client 失败,将无法对es做任何操作！");
			// The process ends here with status 1, and the caller never regains control.
			System.exit(1);
		}  
	}


	/**
	 * 判断index是否存在
	 */
	public boolean indexExists(String index) {  
		IndicesAdminClient adminClient = client.admin().indices();  
		IndicesExistsRequest request = new IndicesExistsRequest(index);  
		// actionGet blocks until the cluster answers.
		IndicesExistsResponse response = adminClient.exists(request).actionGet();  
		if (response.isExists()) {  
			return true;
		} else {  
			return false;
		}  
	} 

	/** 
	 * 判断某个type是否存在 
	 *  
	 * @param index 
	 * @param type 
	 * @return 
	 */  
	public boolean isExistType(String index, String type) {  
		// Asks the index for the type's mapping; the index must exist.
		return client.admin().indices().prepareTypesExists(index).setTypes(type).get().isExists();
	}  

/** 
 * 插入单条数据
 */
@Test
public RestStatus insertOne(String dbase,String tab,String id,String json){  
	IndexResponse response = null;  
	try {
		System.out.println("json串："+json);
		if(id==null){
			response = client.prepareIndex(dbase, tab,id)  
					.setSource(json).execute().actionGet();  
		}else{
			response = client.prepareIndex(dbase, tab,id)  
					.setSource(json).execute().actionGet();  
		}
		System.out.println("response.version():"+response.getVersion());  
		RestStatus rs=response.status();
		logger.info("插入数据后返回的状态码 RestStatus 为："+rs);
		// Only CREATED is treated as success. Overwriting an existing id returns OK, which is
		// logged as a failure but still returned.
		if (rs != RestStatus.CREATED) {
			logger.error("数据插入失败！");
		}
		return  rs;
	}catch(Exception e) {
		logger.info(e.toString());
		logger.error("数据"+json+"插入失败！");
		// This return is never reached after System.exit and only satisfies the compiler.
		System.exit(1);//主动停止
		return null;
	}  

}

	/**
	 * 批量插入，每满1000条提交一次
	 * @param tab
	 * @param json
	 */
	public  void insertBatch(String dbase,String tab,String key,String json){  
		try {
			if(key==null){
				bulkRequest.add(client.prepareIndex(dbase, tab).setSource(json));
			}else{
				bulkRequest.add(client.prepareIndex(dbase, tab,key).setSource(json));
			}
			count++;
			// The batch is sent each time the running total reaches a multiple of 1000, for
			// example after the 1000th and 2000th call. A new builder then replaces the sent one
			// so no document is sent twice.
			if (count%1000==0) {  
				BulkResponse response = bulkRequest.execute().actionGet();
				if (response.hasFailures()) {
					throw new IllegalStateException(response.buildFailureMessage());
				}
				logger.info("执行提交1000条数据任务！");
				bulkRequest = client.prepareBulk();  
			}
		}catch(Exception e) {
			e.printStackTrace();
			logger.error("数据插入失败！");
			System.exit(1);//主动停止
		}
	}

	/**
	 * 不满足1000的数据批量插入
	 */
	@Test
	public  void insertOfEnd(){
		logger.info("将不满足一千条的数据插入！");
		// When count is an exact multiple of 1000, including 0, the pending bulk is empty and is
		// not sent, because the client rejects a bulk with no requests. Documents the cluster
		// rejects are thrown to the caller, as the client's own failures are.
		if (count%1000!=0) {  
			BulkResponse response = bulkRequest.execute().actionGet();  
			if (response.hasFailures()) {
				throw new IllegalStateException(response.buildFailureMessage());
			}
		}  

	}

	/**
	 * 查询
	 * @param index 索引
	 * @param type 类型
	 * @param id ID
	 */
	@Test
	public String getWithId(String index,String type,String id){ 
		GetResponse response = client.prepareGet(index, type, id).execute().actionGet(); 
		System.out.println(response.getId());  
		System.out.println("查询到的结果为："+response.getSourceAsString());  
		return response.getSourceAsString();

	}  

	/**
	 * 带条件查询
	 * @param index 索引
	 * @param type 类型
	 *  @param key 键
	 * @param value 值	
	 */
	@Test
	public SearchHits searchByQuery(String index,String type,String key,String value){ 

		SearchRequestBuilder searchBuilder = client.prepareSearch(index).setTypes(type);  //一个或多个  
		//按键值进行match查询
		MatchQueryBuilder matchQuery = QueryBuilders.matchQuery(key, value);  
		//把查询器设置到查询对象中  
		SearchResponse response = searchBuilder.setQuery(matchQuery).setFrom(0).setSize(6).setExplain(true).execute().actionGet();  
		SearchHits hits = response.getHits();  
		for (SearchHit searchHit : hits) {  
			System.out.println("查询结果显示："+searchHit.getSourceAsString());  
		}
		return hits;
	}  

	/**
	 * 根据ID删除
	 * @param index 索引
	 * @param type 类型
	 *  @param id 文档ID
	 */
	@Test
	public String DeleteOne(String index,String type,String id){
		DeleteResponse response = client.prepareDelete(index, type, id).get();
		System.out.println("删除后，索引名称："+response.getIndex());
		System.out.println("删除后，类型："+response.getType());
		System.out.println("删除后，文档ID："+response.getId());
		System.out.println("删除后，当前实例状态："+response.status());
		// Deleting an id that does not exist does not throw, and the returned string is then
		// "NOT_FOUND" instead of "OK".
		return  response.status().toString();

	}

	/**
	 * 根据条件删除(危险操作，慎用)--删除类型
	 * @param index 数据库
	 * @param type 表name
	 */	
	public  void truncateType(String index,String type) {
		//查询所有数据
		StringBuilder b = new StringBuilder();
		// match_all selects every document, so the whole type is emptied.
		b.append("{\"query\":{\"match_all\":{}}}");
		//通过ElasticSearch的Java API进行删除
		DeleteByQueryRequestBuilder request = new DeleteByQueryRequestBuilder(client, DeleteByQueryAction.INSTANCE);
		// Runs asynchronously: the method returns before deletion finishes, and a failure is only
		// logged from the listener.
		request.setIndices(index).setTypes(type).setSource(b.toString()).execute(new ActionListener<DeleteByQueryResponse>() {  
			@Override  
			public void onResponse(DeleteByQueryResponse deleteByQueryResponse) { 
				// The deleted count is read and then discarded.
				deleteByQueryResponse.getTotalDeleted(); 
			}  
			@Override  
			public void onFailure(Exception e) {  
				logger.error(e.toString());
				logger.error("type清空失败！");
			}
		});  

	}

	/**
	 * 删除索引index
	 */
	@Test
	public  void DeleteIndex(String[] index){

		AdminClient ac = client.admin();
		DeleteIndexRequestBuilder de = ac.indices().prepareDelete(index);
		DeleteIndexResponse res = de.execute().actionGet();
		System.out.println(res.toString());

	}

	/**
	 * 关闭连接
	 */
	@After
	public void closeConnect() {
		// Skips closing when init never created a client. The field is not cleared afterwards.
		if(null!=client){
			logger.info("执行关闭连接操作...");
			client.close();
		}
	}



	/**
	 * 创建表结构schema
	 * @param typemap 类型与es类型的映射对象，TypeMapping.getMapping(type)获取类型
	 * @param mapnametype	列名与类型的映射关系
	 * @param column	列名组
	 */
	public void createType(TypeMapping typemap,Map mapnametype,String[] column,String table) {

		XContentBuilder mapping = null;
		try {
			logger.info("开始创建es表");
			// table is "index|type", as t_tablename
			String[] index_type = table.split("\\|");
			CreateIndexRequestBuilder cib=client.admin().indices().prepareCreate(index_type[0]);
			mapping = XContentFactory.jsonBuilder().startObject().startObject("properties");
			for(int i=0;i<column.length;i++) {
				mapping.startObject(column[i]) 
				.field("type",typemap.getMapping(mapnametype.get(column[i]).toString())) 
				.endObject();
			}
			mapping.endObject().endObject();

			cib.addMapping(index_type[1], mapping);
			cib.execute().actionGet();
			logger.info("es表创建成功！");

		} catch (Exception e) {
			logger.error("建表失败！");
			logger.error(e.toString());
			System.exit(1);
		}
	}



}
