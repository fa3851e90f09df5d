/*
 * Builds the master's Flink configuration once, when the class loads, and keeps it for
 * loadConfiguration. Settings come from a properties block stored under algox.config or
 * algox.config.<region>. When no region is set and algox.config is empty, they come from flat
 * algox.* keys instead. Both paths feed buildConfiguration, which adds HA mode, job store, address
 * and web settings and then the shared CommonConfigUtil settings. As a side effect it records the
 * master web URL in a static field.
 */
package kd.bos.algox.flink.cluster.masterworker;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import kd.bos.algo.AlgoException;
import kd.bos.algox.flink.runtime.highavailability.redis.configuration.RedisHighAvailabilityOptions;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.NetAddressUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.flink.configuration.ClusterOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.HighAvailabilityOptions;
import org.apache.flink.configuration.JobManagerOptions;
import org.apache.flink.configuration.MemorySize;
import org.apache.flink.configuration.RestOptions;
import org.apache.flink.configuration.WebOptions;

public class MasterConfig {

    private static Configuration configuration = getConfiguration();

    /**
     * Declared without an initializer because it is assigned while the configuration field above
     * is being initialized; an initializer here would run after that and reset it.
     */
    private static String webUrl;

    public static Configuration loadConfiguration() {
        return configuration;
    }

    private static Configuration getConfiguration() {
        String region = ConfigurationUtil.getString("algox.cluster.region");
        String regionConfig = null;
        String regionConfigKey = "algox.config";
        // With no region the name becomes "default", and an empty algox.config falls back to the
        // flat keys. A set region with an empty block still parses to empty properties and uses
        // the defaults below.
        if(StringUtils.isEmpty(region)){
            region = "default";
            regionConfig = ConfigurationUtil.getString(regionConfigKey);
            if(StringUtils.isEmpty(regionConfig)){
                return getOldConfiguration();
            }
        }else{
            // For region east, the block is read from algox.config.east.
            regionConfigKey += "." + region;
            regionConfig = ConfigurationUtil.getString(regionConfigKey, "");
        }

        Properties properties = new Properties();
        StringReader reader = new StringReader(regionConfig);

        try {
            properties.load(reader);
        } catch (IOException e) {
            throw new AlgoException(regionConfigKey + " load error:", e);
        }

        // The cluster id defaults to the instance cluster name plus the region, e.g.
        // <clusterName>_east.
        String clusterId = properties.getProperty("algox.cluster.name", Instance.getClusterName() + "_" + region);
        String zookeeper = properties.getProperty("algox.cluster.zookeeper");
        if(StringUtils.isEmpty(zookeeper)){
            zookeeper = ConfigurationUtil.getString("configUrl");
        }

        // In this path the storage directory is read from the flat key, not from the region block,
        // and falls back to the JVM temp directory.
        String storageDir = ConfigurationUtil.getString("algox.cluster.storageDir");
        if(storageDir == null)
            storageDir = System.getProperty("java.io.tmpdir");

        String masterWebPortStr = properties.getProperty("algox.master.webport", "7760");
        // Only an explicitly empty value reaches this check, since an absent key yields "7760". A
        // non-numeric value fails in parseInt with NumberFormatException.
        if(StringUtils.isEmpty(masterWebPortStr))
            throw new AlgoException("algox.master.webport in " + regionConfigKey + " can't be null.");
        Integer masterWebPort = Integer.parseInt(masterWebPortStr);

        // Master heap is given in megabytes.
        String masterHeapStr = properties.getProperty("algox.master.memory", "1024");
        Integer masterHeap = Integer.parseInt(masterHeapStr);

        return buildConfiguration(clusterId, zookeeper, storageDir, masterWebPort, masterHeap);
    }

    private static Configuration getOldConfiguration(){
        String clusterId = ConfigurationUtil.getString("algox.cluster.name", Instance.getClusterName());// flink cluster id, default: cluster name
        String zookeeper = ConfigurationUtil.getString("algox.cluster.zookeeper");// zookeeper host for flink cluster, default: config url
        if(zookeeper == null)
            zookeeper = ConfigurationUtil.getString("configUrl");
        String storageDir = ConfigurationUtil.getString("algox.cluster.storageDir");
        if(storageDir == null)
            storageDir = System.getProperty("java.io.tmpdir");

        Integer masterWebPort = ConfigurationUtil.getInteger("algox.master.webport", 7760);
        Integer masterHeap = ConfigurationUtil.getInteger("algox.master.memory", 1024);
        return buildConfiguration(clusterId, zookeeper, storageDir, masterWebPort, masterHeap);
    }

    private static Configuration buildConfiguration(String clusterId, String zookeeper, String storageDir, Integer masterWebPort, Integer masterHeap){
        Configuration configuration = new Configuration();
        configuration.setInteger(RestOptions.PORT, masterWebPort);
        // The internal RPC port is a flat setting in both configuration paths.
        configuration.setInteger(JobManagerOptions.PORT, ConfigurationUtil.getInteger("algox.local.master.port", 6123));// rpc internal port, default: 6123

        configuration.setString(HighAvailabilityOptions.HA_CLUSTER_ID, clusterId);

        AlgoxHaType algoxHaType = AlgoxHaType.getAlgoxHaType();
        if(algoxHaType == AlgoxHaType.zookeeper){
            configuration.setString(HighAvailabilityOptions.HA_MODE, "zookeeper");
            configuration.setString(HighAvailabilityOptions.HA_ZOOKEEPER_QUORUM, zookeeper);
            String zkRootPath = ConfigurationUtil.getString("algox.cluster.zkRootPath");
            // A trailing slash is dropped, so "/algox/" becomes "/algox"; MasterStarter.clearZk
            // appends "/" + clusterId to this root.
            if(zkRootPath != null){
                if(zkRootPath.endsWith("/"))
                    zkRootPath = zkRootPath.substring(0, zkRootPath.length() - 1);
                configuration.setString(HighAvailabilityOptions.HA_ZOOKEEPER_ROOT, zkRootPath);
            }
        }else if(algoxHaType == AlgoxHaType.redis){
            // Redis mode is selected by naming a custom HA services factory class as the mode.
            configuration.setString(HighAvailabilityOptions.HA_MODE, "kd.bos.algox.flink.runtime.highavailability.redis.RedisHaServiceFactory");
            String redisUrl = ConfigurationUtil.getString("algox.cluster.redis.url");
            // Without algox.cluster.redis.url, the sessionable cache Redis system property is
            // used, as in MasterStarter.startup.
            if(redisUrl == null)
                redisUrl = System.getProperty(CacheConfigKeys.getSessionableConfigKey());
            configuration.setString(RedisHighAvailabilityOptions.HA_REDIS_URL, redisUrl);
        }

        configuration.setString(HighAvailabilityOptions.HA_STORAGE_PATH, storageDir);

        // The heap is set both as an integer MB option and as a MemorySize of the same size.
        configuration.setInteger(JobManagerOptions.JOB_MANAGER_HEAP_MEMORY_MB, masterHeap);
        configuration.set(JobManagerOptions.JOB_MANAGER_HEAP_MEMORY, MemorySize.ofMebiBytes(masterHeap));
        Integer jobStoreCacheCount = ConfigurationUtil.getInteger("algox.master.jobstore.cacheCount", 2000);// job max count in cache
        Long jobStoreCacheSize = ConfigurationUtil.getLong("algox.master.jobstore.cacheSize", 200 * 1024 * 1024L);// job max bytes in cache
        Long jobStoreExpireTime = ConfigurationUtil.getLong("algox.master.jobstore.expireTime", 60 * 60 * 24L);// job's expire time in storage
        // The defaults are 2000 jobs, 200 * 1024 * 1024 = 209715200 bytes, and 60 * 60 * 24 =
        // 86400, which is one day when read as seconds.
        configuration.setInteger(JobManagerOptions.JOB_STORE_MAX_CAPACITY, jobStoreCacheCount);
        configuration.setLong(JobManagerOptions.JOB_STORE_CACHE_SIZE, jobStoreCacheSize);
        configuration.setLong(JobManagerOptions.JOB_STORE_EXPIRATION_TIME, jobStoreExpireTime);

        configuration.setBoolean(ClusterOptions.EVENLY_SPREAD_OUT_SLOTS_STRATEGY, true);

        String host = NetAddressUtils.getLocalIpAddress();
        // The bind address is set only when a local IP is found; otherwise the option stays unset.
        if(host != null)
            configuration.setString(JobManagerOptions.ADDRESS, host);
        configuration.setBoolean(JobManagerOptions.RETRIEVE_TASK_MANAGER_HOSTNAME, false);

        webUrl = "http://" + host + ":" + masterWebPort;

        Long refreshInterval = ConfigurationUtil.getLong("algox.web.refresh.interval", 10 * 1000L);// 10s
        configuration.setLong(WebOptions.REFRESH_INTERVAL, refreshInterval);

        return CommonConfigUtil.buildCommon(configuration);
    }

    /**
     * Instance method that reads the static URL recorded when the configuration was built.
     */
    public String getWebUrl(){
        return webUrl;
    }
}
