/*
 * Empty serializable message that ActorRefHeartbeat asks to probe whether a ref's target still
 * exists.
 */
package kd.bos.algox.flink.enhance.krpc.impl;

import java.io.Serializable;

public class HeartbeatMessage implements Serializable {
}
