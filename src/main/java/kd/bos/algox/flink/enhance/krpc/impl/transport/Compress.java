/*
 * Names a compression scheme and wraps streams for compressing and decompressing.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import java.io.InputStream;
import java.io.OutputStream;

public interface Compress {
    String getName();

    OutputStream compress(OutputStream out);

    InputStream decompress(InputStream in);
}
