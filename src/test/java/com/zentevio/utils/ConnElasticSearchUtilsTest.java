/*
 * Exercises ConnElasticSearchUtils against the embedded node. It covers single and batched inserts
 * with insertOfEnd flushing, get, search and delete by id, then index creation from SQL column
 * types, type checks, truncation and index deletion. Each test gets a fresh client from es() in
 * @Before and closes it in @After, and the node is started once for the class.
 */
package com.zentevio.utils;

import static com.zentevio.TestStandIns.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zentevio.bean.TypeMappingAS400ES;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.elasticsearch.rest.RestStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnElasticSearchUtilsTest {

    private ConnElasticSearchUtils es;

    @BeforeClass
    public static void standIns() throws Exception {
        startElasticsearch();
    }

    @Before
    public void client() {
        es = es();
    }

    @After
    public void close() {
        es.closeConnect();
    }

    @Test
    public void documentCalls() {
        dropIndex(es, "esdocs");
        // insertOne writes at once and reports CREATED for a new id. insertBatch documents are
        // sent only when insertOfEnd runs.
        assertEquals(RestStatus.CREATED, es.insertOne("esdocs", "doc", "1", "{\"NAME\":\"alpha\"}"));
        es.insertBatch("esdocs", "doc", "2", "{\"NAME\":\"beta\"}");
        es.insertBatch("esdocs", "doc", "3", "{\"NAME\":\"gamma\"}");
        es.insertOfEnd();
        // Another instance with nothing pending sends no (empty) bulk.
        ConnElasticSearchUtils other = es();
        other.insertOfEnd();
        // A document the cluster rejects (an object where NAME holds text) is thrown, not lost.
        other.insertBatch("esdocs", "doc", "4", "{\"NAME\":{\"first\":\"delta\"}}");
        // The rejected document surfaces only when insertOfEnd sends it, and id 4 is absent from
        // the ids checked below.
        assertThrows(IllegalStateException.class, other::insertOfEnd);
        other.closeConnect();
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), ids(es, "esdocs"));

        assertEquals("{\"NAME\":\"beta\"}", es.getWithId("esdocs", "doc", "2"));
        // Only document 3 holds gamma in NAME, so it is the first hit.
        assertEquals("3", es.searchByQuery("esdocs", "doc", "NAME", "gamma").getAt(0).getId());
        // DeleteOne returns the status name as text: OK when a document was removed, and NOT_FOUND
        // on the second attempt.
        assertEquals("OK", es.DeleteOne("esdocs", "doc", "1"));
        assertEquals("NOT_FOUND", es.DeleteOne("esdocs", "doc", "1"));
        assertEquals(new HashSet<>(Arrays.asList("2", "3")), ids(es, "esdocs"));
    }

    @Test
    public void indexAndTypeCalls() throws Exception {
        dropIndex(es, "estype");
        assertFalse(es.indexExists("estype"));
        Map types;
        try (Connection sibs = connect(SOURCE_URL + "/SIBS")) {
            createSourceTable(sibs, "ESTYPE");
            addRow(sibs, "ESTYPE", "400001", 230101, 93000);
            // The column types are read from the SIBS table just created, and the mapping below is
            // built from them.
            types = GetColumnTypeName.getColumnType(sibs, "SIBS.ESTYPE");
        }
        String[] columns = {"ACCTNO", "CBAL", "date"};
        // Only the listed columns go into the mapping. estype|memo gives index estype and type
        // memo.
        es.createType(new TypeMappingAS400ES(), types, columns, "estype|memo");

        assertTrue(es.indexExists("estype"));
        assertTrue(es.isExistType("estype", "memo"));
        assertFalse(es.isExistType("estype", "other"));
        Map<String, Object> fields = (Map<String, Object>) es.client.admin().indices().prepareGetMappings("estype")
                .get().getMappings().get("estype").get("memo").sourceAsMap().get("properties");
        assertEquals(new HashSet<>(Arrays.asList(columns)), fields.keySet());
        // Through TypeMappingAS400ES, the varchar ACCTNO maps to text and the decimal CBAL maps to
        // double.
        assertEquals("text", ((Map) fields.get("ACCTNO")).get("type"));
        assertEquals("double", ((Map) fields.get("CBAL")).get("type"));

        es.insertBatch("estype", "memo", "a", "{\"ACCTNO\":\"a\"}");
        es.insertBatch("estype", "memo", "b", "{\"ACCTNO\":\"b\"}");
        es.insertOfEnd();
        assertEquals(2, ids(es, "estype").size());
        es.truncateType("estype", "memo");
        // The truncation may finish after truncateType returns, so this waits up to 50 polls of
        // 200 ms, about 10 s.
        for (int i = 0; i < 50 && !ids(es, "estype").isEmpty(); i++) {
            Thread.sleep(200);
        }
        assertTrue(ids(es, "estype").isEmpty());

        // Deleting the index removes its types and documents with it.
        es.DeleteIndex(new String[]{"estype"});
        assertFalse(es.indexExists("estype"));
    }
}
