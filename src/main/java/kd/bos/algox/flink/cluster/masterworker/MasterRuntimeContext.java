/*
 * Static hand-off point between the master startup and the RPC side. MasterStarter stores the
 * configuration, the dispatcher leader retriever and any startup error here. getDispatcherGateway
 * turns that state into either a live gateway or an AlgoXException.
 */
package kd.bos.algox.flink.cluster.masterworker;

import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXException;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.dispatcher.DispatcherGateway;
import org.apache.flink.runtime.webmonitor.retriever.LeaderGatewayRetriever;

public class MasterRuntimeContext {

    private static LeaderGatewayRetriever<DispatcherGateway> dispatcherGatewayRetriever;

    private static DispatcherGateway dispatcherGateway;

    private static Configuration configuration;

    private static Exception error;

    public static DispatcherGateway getDispatcherGateway(){
        // No retriever means startup never reached dispatcher component creation; the stored
        // error, if any, becomes the cause.
        if(dispatcherGatewayRetriever == null){
            if(error != null){
                throw new AlgoXException("Master starting error.", error);
            }
            throw new AlgoXException("Master starting error, please read logs for detail.");
        }
        DispatcherGateway gateway = null;
        try{
            // Waits up to 5 s for the current leader's gateway; timeouts and failures are
            // swallowed and surface through the null check below.
            gateway = dispatcherGatewayRetriever.getFuture().get(5, TimeUnit.SECONDS);
        }catch (Exception e){
        }
        if(gateway == null){
            if(error != null){
                throw new AlgoXException("Master starting error.", error);
            }
            throw new AlgoXException("Master lost, please read logs for detail.");
        }
        return gateway == null ? dispatcherGateway : gateway;
    }

    public static void setException(Exception e){
        error = e;
    }
    public static void setDispatcherGateway(DispatcherGateway dispatcherGateway) {
        MasterRuntimeContext.dispatcherGateway = dispatcherGateway;
    }

    public static void setDispatcherGatewayRetriever(LeaderGatewayRetriever<DispatcherGateway> dispatcherGatewayRetriever) {
        MasterRuntimeContext.dispatcherGatewayRetriever = dispatcherGatewayRetriever;
    }

    public static LeaderGatewayRetriever<DispatcherGateway> getDispatcherGatewayRetriever() {
        return dispatcherGatewayRetriever;
    }

    public static void setConfiguration(Configuration configuration) {
        MasterRuntimeContext.configuration = configuration;
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    /**
     * True once doStart has stored the configuration. That happens before startCluster, so a true
     * result does not prove the cluster started.
     */
    public static boolean isEnable(){
        return configuration != null;
    }
}
