/*
 * Stand-in (stubs/) for the Elasticsearch 5.x cluster: an embedded 5.6 node from the
 * org.elasticsearch jars on the classpath, with the Netty4 transport/HTTP and the reindex module.
 * Bound to 127.0.0.1, transport on esport of data.properties (9300), HTTP on 9200, cluster name
 * from data.properties, data under target/es-standin.
 */
package stubs;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeValidationException;
import org.elasticsearch.transport.Netty4Plugin;

import com.zentevio.flow.config.ProFileConfig;

public class ElasticsearchStandIn extends Node {

    private ElasticsearchStandIn(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null),
                Arrays.asList(Netty4Plugin.class, ReindexPlugin.class));
    }

    /** Starts the node in this JVM; its threads are daemons. */
    public static Node startNode() throws NodeValidationException {
        Settings settings = Settings.builder()
                .put("cluster.name", ProFileConfig.clusterName)
                .put("path.home", "target/es-standin")
                .put("network.host", "127.0.0.1")
                .put("transport.tcp.port", ProFileConfig.esport)
                .put("http.port", 9200)
                .put("discovery.type", "single-node")
                .build();
        return new ElasticsearchStandIn(settings).start();
    }

    public static void main(String[] args) throws Exception {
        Node node = startNode();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Elasticsearch stand-in started: transport 127.0.0.1:" + ProFileConfig.esport
                + ", http 127.0.0.1:9200, cluster " + ProFileConfig.clusterName);
        new CountDownLatch(1).await();
    }
}
