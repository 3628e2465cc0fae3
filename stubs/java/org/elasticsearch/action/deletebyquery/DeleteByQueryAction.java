/*
 * Stand-in (stubs/): the old delete-by-query plug-in API, which no registry serves for
 * Elasticsearch 5.x. Only what ConnElasticSearchUtils calls; the work is handed on to the reindex
 * module's delete-by-query (org.elasticsearch.index.reindex), loaded by PreBuiltTransportClient.
 */
package org.elasticsearch.action.deletebyquery;

public final class DeleteByQueryAction {

    public static final DeleteByQueryAction INSTANCE = new DeleteByQueryAction();

    final org.elasticsearch.index.reindex.DeleteByQueryAction delegate =
            org.elasticsearch.index.reindex.DeleteByQueryAction.INSTANCE;

    private DeleteByQueryAction() {
    }
}
