/*
 * Starts an embedded Flink standalone session master inside this process and publishes it as the
 * MasterRpcService. startup runs once per JVM when the algox.master.enable system property is
 * true. It takes a per-region Redis key so nodes of one region start their masters one at a time,
 * then calls doStart. doStart loads MasterConfig, may clear stale ZooKeeper HA data, starts the
 * cluster and registers the service. The dispatcher gateway retriever and any startup or fatal
 * error are stored in MasterRuntimeContext, where callers later read them.
 */
package kd.bos.algox.flink.cluster.masterworker;

import java.time.Duration;
import java.util.concurrent.Executor;

import kd.bos.algox.AlgoXException;
import kd.bos.algox.flink.rpc.MasterRpcService;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.service.register.ServiceRegister;
import kd.bos.util.ConfigurationUtil;
import kd.bos.zk.ZKFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.HighAvailabilityOptions;
import org.apache.flink.runtime.blob.BlobServer;
import org.apache.flink.runtime.dispatcher.DispatcherGateway;
import org.apache.flink.runtime.dispatcher.DispatcherId;
import org.apache.flink.runtime.dispatcher.ExecutionGraphInfoStore;
import org.apache.flink.runtime.dispatcher.SessionDispatcherFactory;
import org.apache.flink.runtime.dispatcher.runner.DefaultDispatcherRunnerFactory;
import org.apache.flink.runtime.entrypoint.StandaloneSessionClusterEntrypoint;
import org.apache.flink.runtime.entrypoint.component.DefaultDispatcherResourceManagerComponentFactory;
import org.apache.flink.runtime.entrypoint.component.DispatcherResourceManagerComponent;
import org.apache.flink.runtime.heartbeat.HeartbeatServices;
import org.apache.flink.runtime.highavailability.HighAvailabilityServices;
import org.apache.flink.runtime.metrics.MetricRegistry;
import org.apache.flink.runtime.resourcemanager.StandaloneResourceManagerFactory;
import org.apache.flink.runtime.rest.SessionRestEndpointFactory;
import org.apache.flink.runtime.rpc.FatalErrorHandler;
import org.apache.flink.runtime.rpc.RpcService;
import org.apache.flink.runtime.util.EnvironmentInformation;
import org.apache.flink.runtime.util.JvmShutdownSafeguard;
import org.apache.flink.runtime.util.SignalHandler;
import org.apache.flink.runtime.webmonitor.retriever.MetricQueryServiceRetriever;
import org.apache.flink.runtime.webmonitor.retriever.impl.RpcGatewayRetriever;
import org.apache.flink.runtime.concurrent.ExponentialBackoffRetryStrategy;
import org.apache.zookeeper.data.Stat;

import redis.clients.jedis.params.SetParams;

public class MasterStarter extends StandaloneSessionClusterEntrypoint {

    private static Log log = LogFactory.getLog(MasterStarter.class);

    /**
     * Guards against a second startup in the same JVM. It is set before the lock is taken, so a
     * failed start is not retried.
     */
    private static boolean started = false;

    public MasterStarter(Configuration configuration) {
        super(configuration);

    }

    /**
     * Records the failure for MasterRuntimeContext callers; nothing here ends the process.
     */
    public void onFatalError(Throwable exception) {
        log.error("Fatal error occurred in the flink master.", exception);
        log.error("Master start error", exception);
        MasterRuntimeContext.setException(new AlgoXException("Master starting error.", exception));
    }

    @Override
    protected DefaultDispatcherResourceManagerComponentFactory createDispatcherResourceManagerComponentFactory(Configuration configuration) {
        // The session factory, which also publishes a dispatcher gateway retriever for MasterRpcServiceImpl.
        return new DefaultDispatcherResourceManagerComponentFactory(DefaultDispatcherRunnerFactory.createSessionRunner(SessionDispatcherFactory.INSTANCE),
                StandaloneResourceManagerFactory.getInstance(), SessionRestEndpointFactory.INSTANCE) {
            @Override
            public DispatcherResourceManagerComponent create(Configuration configuration, Executor ioExecutor, RpcService rpcService,
                    HighAvailabilityServices haServices, BlobServer blobServer, HeartbeatServices heartbeatServices, MetricRegistry metricRegistry,
                    ExecutionGraphInfoStore graphStore, MetricQueryServiceRetriever metricRetriever, FatalErrorHandler fatalErrorHandler) throws Exception {
                // Gateway lookups retry up to 12 times, with backoff starting at 10 ms and capped
                // at 50 ms.
                RpcGatewayRetriever<DispatcherId, DispatcherGateway> retriever = new RpcGatewayRetriever<>(rpcService, DispatcherGateway.class,
                        DispatcherId::fromUuid, new ExponentialBackoffRetryStrategy(12, Duration.ofMillis(10), Duration.ofMillis(50)));
                // The retriever follows dispatcher leadership through the HA services. It is
                // published before super.create, so it exists even when component creation later
                // fails.
                haServices.getDispatcherLeaderRetriever().start(retriever);
                MasterRuntimeContext.setDispatcherGatewayRetriever(retriever);
                return super.create(configuration, ioExecutor, rpcService, haServices, blobServer, heartbeatServices, metricRegistry,
                        graphStore, metricRetriever, fatalErrorHandler);
            }
        };
    }

    /**
     * Any failure, including lookup or RPC errors, counts as no live master.
     */
    private static boolean testMasterExists(String region){
        try {
            MasterRpcService service = MasterWorkerClusterClient.getMasterRpcService(region);
            return service.isAvailable();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Deletes leftover HA data for this cluster id before starting. It runs only in ZooKeeper
     * mode, only with algox.cluster.clearZk true (the default), and only when no master of the
     * region answers, so a running master's data is left alone.
     */
    private static void clearZk(Configuration configuration, String region){

        boolean clearZk = ConfigurationUtil.getBoolean("algox.cluster.clearZk", true);
        AlgoxHaType algoxHaType = AlgoxHaType.getAlgoxHaType();
        if(algoxHaType == AlgoxHaType.zookeeper && clearZk){
            if(!testMasterExists(region)){
                String clusterId = configuration.getString(HighAvailabilityOptions.HA_CLUSTER_ID);
                String zkroot = configuration.getString(HighAvailabilityOptions.HA_ZOOKEEPER_ROOT);
                String zookeeper = configuration.getString(HighAvailabilityOptions.HA_ZOOKEEPER_QUORUM);
                try{
                    // For root "/flink" and cluster id "<clusterName>_east", the whole subtree
                    // "/flink/<clusterName>_east" is removed; errors are only logged.
                    String path = zkroot + "/" + clusterId;
                    CuratorFramework cf = ZKFactory.getZKClient(zookeeper);
                    Stat stat = cf.checkExists().forPath(path);
                    if(stat != null) {
                        cf.delete().deletingChildrenIfNeeded().forPath(path);
                    }
                }catch (Throwable t){
                    log.warn(t);
                }
            }
        }
    }

    public static void startup(){
        // Boolean.getBoolean reads a system property, so the flag must be a JVM property equal to
        // "true" (case ignored), not a config entry.
        if(!Boolean.getBoolean("algox.master.enable")){
            log.warn("Algox master is disabled.");
            return;
        }

        if(started)
            return;
        started = true;

        // This is the same Redis URL lookup as MasterConfig's redis HA mode; the lock is taken in
        // Redis whichever HA type is configured.
        String redisUrl = ConfigurationUtil.getString("algox.cluster.redis.url");
        if(redisUrl == null)
            redisUrl = System.getProperty(CacheConfigKeys.getSessionableConfigKey());
        try (JedisClient jedisClient = RedisFactory.getJedisClient(redisUrl)) {
            String region = ConfigurationUtil.getString("algox.cluster.region", "default");
            // waits while another node of the region is starting its master
            String key = "algox-starting-" + region;
            // The value only records the start time; the key is deleted by name in the finally
            // below.
            String value = String.valueOf(System.currentTimeMillis());
            SetParams jedisSetParam = SetParams.setParams();
            jedisSetParam.ex(60);
            // Set only if absent, so of two nodes that start together one takes the key.
            jedisSetParam.nx();
            String taken = jedisClient.set(key, value, jedisSetParam);
            // Tries every 5 seconds until the key is taken. The 60-second expiry limits how long
            // a crashed starter can block the others. Interrupts are ignored.
            while (taken == null){
                try {
                    Thread.sleep(5 * 1000);
                    taken = jedisClient.set(key, value, jedisSetParam);
                } catch (InterruptedException e) {
                }
            }
            // doStart catches every Exception and Error, so the key is released once the start
            // attempt finishes, whether or not it succeeded.
            try{
                MasterStarter.doStart();
            }finally {
                jedisClient.del(key);
            }
        }
    }

    private static void doStart() {
        try {
            // The configuration was already built when MasterConfig loaded. clearZk runs before
            // startCluster so stale HA nodes are gone before the new master registers in
            // ZooKeeper.
            Configuration configuration = MasterConfig.loadConfiguration();
            String region = ConfigurationUtil.getString("algox.cluster.region", "default");
            clearZk(configuration, region);
            // LOG is the inherited entrypoint logger, distinct from the log field of this class.
            EnvironmentInformation.logEnvironmentInfo(LOG, MasterStarter.class.getSimpleName(), new String[0]);

            SignalHandler.register(LOG);
            JvmShutdownSafeguard.installAsShutdownHook(LOG);

            MasterStarter entrypoint = new MasterStarter(configuration);
            // Stored before startCluster, so MasterRuntimeContext.isEnable is true even if the
            // start then fails.
            MasterRuntimeContext.setConfiguration(configuration);
            entrypoint.startCluster();
            // Registration happens only after startCluster returns. It uses the region as appIds,
            // which is the group MasterWorkerClusterClient looks up.
            ServiceRegister.registerService("MasterRpcService", getRegisterConfig(region));

        } catch (Exception e) {
            log.error("Master start error", e);
            MasterRuntimeContext.setException(e);
        } catch (Error e){
            log.error("Master start error", e);
            MasterRuntimeContext.setException(new AlgoXException("Master starting error.", e));
        }
    }

    /**
     * Builds the service registration as newline-separated key=value lines. For region "east" the
     * result ends with "appIds=east"; an empty argument leaves the appIds line out.
     */
    private static String getRegisterConfig(String defaultAppIds){
        StringBuilder config = new StringBuilder();
        config.append("interface=kd.bos.algox.flink.rpc.MasterRpcService\n")
                .append("class=kd.bos.algox.flink.rpc.MasterRpcServiceImpl");
        if(StringUtils.isNotEmpty(defaultAppIds)){
            config.append('\n').append("appIds=").append(defaultAppIds);
        }
        return config.toString();
    }
}
