package kd.bos.algox.flink.enhance.krpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.algox.flink.enhance.krpc.impl.DispatcherConfig;

import org.apache.flink.api.common.functions.MapFunction;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.io.LocalCollectionOutputFormat;
import org.apache.flink.client.FlinkPipelineTranslationUtil;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.JobManagerOptions;
import org.apache.flink.configuration.RestOptions;
import org.apache.flink.runtime.jobgraph.JobGraph;
import org.apache.flink.runtime.minicluster.MiniCluster;
import org.apache.flink.runtime.minicluster.MiniClusterConfiguration;
import org.apache.flink.runtime.minicluster.RpcServiceSharing;
import org.apache.flink.runtime.rpc.RpcService;
import org.junit.jupiter.api.Test;

/** A Flink MiniCluster whose RPC services are KRpcServices runs a job. */
class KRpcMiniClusterTest {

    static class Doubler implements MapFunction<Integer, Integer> {
        @Override
        public Integer map(Integer value) {
            return value * 2;
        }
    }

    @Test
    void miniClusterRunsJobOnKRpc() throws Exception {
        System.setProperty("algox.krpc.force-enable", "true");
        assertTrue(RpcServiceFactory.usingKRpc());
        // SHARED uses createLocalRpcService; DEDICATED one service per component over the network.
        // Inside the subclass, RpcServiceFactory names MiniCluster's own nested type, hence the full name.
        for (RpcServiceSharing sharing : RpcServiceSharing.values()) {
            Configuration flinkConfig = new Configuration();
            flinkConfig.set(JobManagerOptions.BIND_HOST, "127.0.0.1");
            flinkConfig.set(RestOptions.BIND_ADDRESS, "127.0.0.1");
            flinkConfig.set(RestOptions.BIND_PORT, "0");
            MiniClusterConfiguration configuration = new MiniClusterConfiguration.Builder().setConfiguration(flinkConfig)
                    .setRpcServiceSharing(sharing).setCommonBindAddress("127.0.0.1").build();
            try (MiniCluster miniCluster = new MiniCluster(configuration) {
                @Override
                protected RpcService createLocalRpcService(Configuration config) {
                    return kd.bos.algox.flink.enhance.krpc.RpcServiceFactory.createKRpcService(new DispatcherConfig(), null, "0", "127.0.0.1", Optional.empty());
                }

                @Override
                protected RpcService createRemoteRpcService(Configuration config, String bindAddress, int bindPort) {
                    return kd.bos.algox.flink.enhance.krpc.RpcServiceFactory.createKRpcService(new DispatcherConfig(), bindAddress, String.valueOf(bindPort), bindAddress, Optional.of(bindPort));
                }

                @Override
                protected RpcService createRemoteRpcService(Configuration config, String externalAddress, String externalPortRange, String bindAddress) {
                    return kd.bos.algox.flink.enhance.krpc.RpcServiceFactory.createKRpcService(new DispatcherConfig(), externalAddress, externalPortRange, bindAddress, Optional.empty());
                }
            }) {
                miniCluster.start();
                ExecutionEnvironment env = ExecutionEnvironment.getExecutionEnvironment();
                List<Integer> out = new ArrayList<>();
                env.fromElements(1, 2, 3).map(new Doubler()).output(new LocalCollectionOutputFormat<>(out));
                JobGraph jobGraph = FlinkPipelineTranslationUtil.getJobGraph(env.createProgramPlan(), new Configuration(), 1);
                miniCluster.executeJobBlocking(jobGraph);
                out.sort(null);
                assertEquals(List.of(2, 4, 6), out, sharing.name());
            }
        }
    }
}
