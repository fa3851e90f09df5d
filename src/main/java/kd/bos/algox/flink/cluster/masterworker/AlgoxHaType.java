/*
 * Picks the high-availability backend from the algox.ha.type setting: redis when unset, and
 * zookeeper when the value matches neither constant exactly (the match is case-sensitive).
 */
package kd.bos.algox.flink.cluster.masterworker;

import kd.bos.util.ConfigurationUtil;

public enum AlgoxHaType {
    zookeeper, redis;

    private static AlgoxHaType from(String type){
        for(AlgoxHaType value : AlgoxHaType.values()){
            if(value.name().equals(type))
                return value;
        }
        return zookeeper;
    }

    static AlgoxHaType getAlgoxHaType(){
        return AlgoxHaType.from(ConfigurationUtil.getString("algox.ha.type", "redis"));
    }
}
