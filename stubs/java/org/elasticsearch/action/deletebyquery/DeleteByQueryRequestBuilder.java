/*
 * Stand-in (stubs/): the old delete-by-query plug-in's request builder. It takes the old
 * {"query": {...}} body and hands the request on to the reindex module's delete-by-query.
 */
package org.elasticsearch.action.deletebyquery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.ElasticsearchClient;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;

/**
 * Forwards the old builder's calls to a reindex-module delete-by-query builder: indices and types
 * go to its search source, setSource keeps only the body's query object as a wrapper filter, and
 * each response is rewrapped for the caller's listener.
 */
public class DeleteByQueryRequestBuilder {

    private final org.elasticsearch.index.reindex.DeleteByQueryRequestBuilder request;

    public DeleteByQueryRequestBuilder(ElasticsearchClient client, DeleteByQueryAction action) {
        this.request = new org.elasticsearch.index.reindex.DeleteByQueryRequestBuilder(client, action.delegate);
    }

    public DeleteByQueryRequestBuilder setIndices(String... indices) {
        request.source().setIndices(indices);
        return this;
    }

    public DeleteByQueryRequestBuilder setTypes(String... types) {
        request.source().setTypes(types);
        return this;
    }

    /** body: {"query": {...}}; the query is sent as it is, wrapped. */
    public DeleteByQueryRequestBuilder setSource(String body) {
        Map<String, Object> source = XContentHelper.convertToMap(new BytesArray(body), false, XContentType.JSON).v2();
        try {
            String query = XContentFactory.jsonBuilder().map((Map<String, ?>) source.get("query")).string();
            request.filter(QueryBuilders.wrapperQuery(query));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public void execute(ActionListener<DeleteByQueryResponse> listener) {
        request.execute(new ActionListener<BulkByScrollResponse>() {
            @Override
            public void onResponse(BulkByScrollResponse response) {
                listener.onResponse(new DeleteByQueryResponse(response));
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }
}
