/*
 * Converts objects to and from byte streams for the transport's frames; the name appears in server
 * and client descriptions.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 序列化器
 */
public interface Serialize {

    /**
     * 序列化器名称
     */
    String getName();

    void serialize(Object object, OutputStream outputStream) throws IOException;

    Object deserialize(InputStream inputStream) throws IOException;
}
