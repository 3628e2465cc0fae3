/*
 * Stand-in (stubs/): the old delete-by-query plug-in's response, wrapping the reindex module's.
 */
package org.elasticsearch.action.deletebyquery;

import org.elasticsearch.index.reindex.BulkByScrollResponse;

public class DeleteByQueryResponse {

    private final BulkByScrollResponse response;

    DeleteByQueryResponse(BulkByScrollResponse response) {
        this.response = response;
    }

    public long getTotalDeleted() {
        return response.getDeleted();
    }
}
