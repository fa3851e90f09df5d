/*
 * A message that names its endpoint and the target object it carries.
 */
package kd.bos.algox.flink.enhance.krpc;

public interface Msg {
    String getEndpoint();
    Object getTarget();
}
