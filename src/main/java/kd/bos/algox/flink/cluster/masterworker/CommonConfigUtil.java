/*
 * Fills a Flink configuration with settings shared by the master setup: ZooKeeper retry and
 * session limits, RPC and heartbeat timeouts, temp directories, Akka protocol and frame size, and
 * the large-record handler flag. Values come from algox.* settings with fixed defaults. The same
 * object is changed in place and returned, so callers can chain it.
 */
package kd.bos.algox.flink.cluster.masterworker;

import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algox.ConfigKeys;
import kd.bos.algox.flink.utils.AkkaProtocolUtil;
import kd.bos.util.ConfigurationUtil;

import org.apache.flink.configuration.AkkaOptions;
import org.apache.flink.configuration.AlgorithmOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.CoreOptions;
import org.apache.flink.configuration.HeartbeatManagerOptions;
import org.apache.flink.configuration.HighAvailabilityOptions;
import org.apache.flink.configuration.NettyShuffleEnvironmentOptions;

public class CommonConfigUtil {

    public static Configuration buildCommon(Configuration configuration){
        configuration.set(HighAvailabilityOptions.ZOOKEEPER_RETRY_WAIT, 5000);// 5s
        // 120 attempts spaced 5000 ms apart allow about 600 s of retrying, the 10 minutes noted.
        configuration.set(HighAvailabilityOptions.ZOOKEEPER_MAX_RETRY_ATTEMPTS, 120);// 10m
        configuration.set(HighAvailabilityOptions.ZOOKEEPER_SESSION_TIMEOUT, 120000);// 2m

        // timeout setting
        Integer value = ConfigurationUtil.getInteger("algox.network.rpc.read.timeout", 180);// 3m
        // Seconds are turned into duration strings, so the default 180 becomes "180 s".
        configuration.setString(AkkaOptions.ASK_TIMEOUT, value + " s");
        value = ConfigurationUtil.getInteger("algox.network.rpc.connection.timeout", 60);// 1m
        configuration.setString(AkkaOptions.TCP_TIMEOUT, value + " s");
        configuration.setString(AkkaOptions.LOOKUP_TIMEOUT, 60 * 1 + " s");// 1m

        value = ConfigurationUtil.getInteger("algox.network.heartbeat.interval", 10 * 1000);// 10s
        // Heartbeat values are plain milliseconds, unlike the RPC timeouts above.
        configuration.setLong(HeartbeatManagerOptions.HEARTBEAT_INTERVAL, value);

        value = ConfigurationUtil.getInteger("algox.network.heartbeat.timeout", 5 * 60 * 1000);// 5m
        configuration.setLong(HeartbeatManagerOptions.HEARTBEAT_TIMEOUT, value);

        value = ConfigurationUtil.getInteger("algox.network.request.timeout", 3 * 60 * 1000);// 3m
        // The request timeout setting caps Flink's network request backoff, in milliseconds.
        configuration.setInteger(NettyShuffleEnvironmentOptions.NETWORK_REQUEST_BACKOFF_MAX, value);

        configuration.set(CoreOptions.CHECK_LEAKED_CLASSLOADER, false);
        // With this off, a fatal Akka error does not terminate the JVM.
        configuration.setBoolean(AkkaOptions.JVM_EXIT_ON_FATAL_ERROR, false);

        // The order is algox.io.tmp.dirs, then the algo IO_TMP_DIRS setting; when both are null,
        // Flink's own temp directory default stays in place.
        String dirs = ConfigurationUtil.getString("algox.io.tmp.dirs");
        if(dirs == null)
            dirs = AlgoConfiguration.IO_TMP_DIRS.getString();
        if(dirs != null)
            configuration.setString(CoreOptions.TMP_DIRS, dirs);

        AkkaProtocolUtil.setAkkaProtocol(configuration);
        AkkaProtocolUtil.setAkkaFrameSize(configuration, false);

        boolean useLargeRecordHandler = ConfigurationUtil.getBoolean("algox.algorithm.largeRecordHandler", ConfigKeys.ALGORITHM_LARGE_RECORD_HANDLER_DEFAULT_VALUE);
        configuration.set(AlgorithmOptions.USE_LARGE_RECORDS_HANDLER, useLargeRecordHandler);

        return configuration;
    }
}
