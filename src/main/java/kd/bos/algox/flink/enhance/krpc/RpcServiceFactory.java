/*
 * Decides whether Flink RPC goes over krpc or Akka, and builds the krpc service after writing the
 * resolved host and port into the DispatcherConfig.
 */
package kd.bos.algox.flink.enhance.krpc;

import java.util.Optional;

import javax.annotation.Nullable;

import kd.bos.algox.flink.enhance.krpc.impl.DispatcherConfig;
import kd.bos.algox.flink.utils.AkkaProtocolUtil;

import org.apache.flink.runtime.rpc.RpcService;
import org.apache.flink.util.NetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcServiceFactory {
    private static final Logger LOG = LoggerFactory.getLogger(RpcServiceFactory.class);
    private RpcServiceFactory() {
    }

    public static boolean usingKRpc() {
        // Setting the system property algox.krpc.force-enable to true skips all the detection
        // below.
        if(Boolean.getBoolean("algox.krpc.force-enable")) {
            return true;
        }

        if(AkkaProtocolUtil.isArtery()) {
            LOG.info("flink rpc use artery");
            return false;
        }

        try {
            // krpc is chosen only when the Netty 3 bootstrap class fails to load; if it loads,
            // Akka over Netty 3 is used.
            Class.forName("org.jboss.netty.bootstrap.Bootstrap");
            LOG.info("flink rpc use akka-netty3");
            return false;
        } catch (Exception exception) {
            LOG.info("flink rpc use krpc");
            return true;
        }
    }

    public static RpcService createKRpcService(
            DispatcherConfig config,
            @Nullable String externalAddress,
            String externalPortRange,
            @Nullable String bindAddress,
            Optional<Integer> bindPort) {
        String host = externalAddress == null ? HostUtils.getHostAddress() : externalAddress;
        // A bind address wins over the external address, which in turn wins over the local host
        // address.
        if(bindAddress != null) {
            host = bindAddress;
        }

        // Takes the first port of the range string, so "6123-6130" gives 6123; a present bind port
        // replaces it.
        int port = NetUtils.getPortRangeFromString(externalPortRange).next();
        if(bindPort.isPresent()) {
            port = bindPort.get();
        }

        config.setBindAddress(host);
        config.setPort(port);

        return new KRpcService(config);
    }

    /**
     * Uses the config as given, without setting host or port here.
     */
    public static RpcService createKRpcService4Metric(DispatcherConfig config) throws Exception {
        return new KRpcService(config);
    }
}
