package kd.bos.algo;

import java.io.Serializable;

/**
 * Where the rows of a job end up: a table, a data channel, a cache, or the user's own code. The
 * Flink side picks the output format by the concrete type.
 */
public interface Output extends Serializable {

}
