/*
 * Client side of the master–worker cluster: it submits jobs and queries job details and the web
 * URL through remote calls to a region's MasterRpcService. The service consumer is registered
 * once, when the class loads. Every call first resolves which service group to use through
 * getMasterRpcService, which caches regions that answered.
 */
package kd.bos.algox.flink.cluster.masterworker;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algox.cluster.ClusterClient;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.flink.cluster.ClusterClientMan;
import kd.bos.algox.flink.rpc.MasterRpcService;
import kd.bos.algox.flink.utils.ObjectSerde;
import kd.bos.algox.jobclient.JobDetail;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.service.register.ServiceRegister;

import org.apache.commons.lang.StringUtils;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.jobgraph.JobGraph;

public class MasterWorkerClusterClient implements ClusterClient {

    public static final MasterWorkerClusterClient instance = new MasterWorkerClusterClient();

    private static ConcurrentHashMap<String, String> regionGroupMap = new ConcurrentHashMap<>(8);

    static {
        ServiceRegister.registerConsumer("MasterRpcService", "interface=kd.bos.algox.flink.rpc.MasterRpcService");
    }

    @Override
    public Object submitJob(JobContext context, int timeoutSeconds) {
        // The job graph is built locally against the master's own configuration, marked so it does
        // not run in local mode, and sent as serialized bytes.
        MasterRpcService service = getMasterRpcService(context.getRegion());
        Configuration configuration = service.getMasterConfiguration();
        JobGraph jobGraph = ClusterClientMan.createJobGraph(context, configuration);
        jobGraph.getJobConfiguration().setBoolean("disableLocalMode", true);

        byte[] bytes = ObjectSerde.toBytes(jobGraph);
        return service.submitJob(bytes, timeoutSeconds);
    }

    public JobDetail getJobDetail(Object jobId) {
        return this.getJobDetail(jobId, null);
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    public String getMonitorUrl(){
        return this.getMonitorUrl(null);
    }

    @Override
    public JobDetail getJobDetail(Object jobId, String region) {
        return getMasterRpcService(region).getJobDetail(jobId);
    }

    public String getMonitorUrl(String region) {
        MasterRpcService service = getMasterRpcService(region);
        return service.getWebUrl();
    }

    // falls back to the default group when the region has no available master service
    public static MasterRpcService getMasterRpcService(String region){
        String groupName = null;
        // Take region "east": the first call probes the east group with isAvailable. If it
        // answers, "east" is cached and reused; if it throws, this call uses "default" without
        // caching, so the next call probes again. Null, empty and "default" go straight to the
        // default group.
        if(StringUtils.isNotEmpty(region) && !"default".equals(region)){
            groupName = regionGroupMap.get(region);
            if(groupName == null){
                MasterRpcService service = ServiceLookup.lookup(MasterRpcService.class, region);
                try{
                    service.isAvailable();
                    groupName = region;
                    regionGroupMap.putIfAbsent(region, groupName);
                }catch (Exception e){
                    groupName = "default";
                }
            }
        }else{
            groupName = "default";
        }
        return ServiceLookup.lookup(MasterRpcService.class, groupName);
    }

    /**
     * An exact, case-sensitive "true" in either system property marks this JVM as a master or
     * worker node.
     */
    public boolean isAlgoXNode(){
        return "true".equals(System.getProperty("algox.master.enable"))
            || "true".equals(System.getProperty("algox.worker.enable"));
    }
}
