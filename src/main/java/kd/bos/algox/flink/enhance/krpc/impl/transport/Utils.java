/*
 * Supplies the Hessian serializer the transport uses by default. serialize writes one object and
 * then closes both the Hessian writer and the stream, which flushes buffered bytes into the
 * outgoing frame. deserialize reads one object with a class whitelist and then closes the input.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import com.caucho.hessian.io.ClassFactory;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工具方法
 */
public final class Utils {

    private Utils() {
    }

    private static final Log log = LogFactory.getLog("NettyTransport");

    /**
     * Returns a new instance on each call.
     */
    public static HessianSerialize newHessianSerialize() {
        return new HessianSerialize();
    }

    public static class HessianSerialize implements Serialize {
        @Override
        public String getName() {
            return "hessian";
        }

        /**
         * Closing outputStream is what pushes the encoder's buffered bytes into the ByteBuf; an
         * IOException is logged and then rethrown to the caller.
         */
        @Override
        public void serialize(Object object, OutputStream outputStream) throws IOException {
            try {
                final HessianOutput output = new HessianOutput(outputStream);
                output.writeObject(object);
                output.close();
                outputStream.close();
            } catch (IOException ioException) {
                log.error("Serialize object fail, msg: " + ioException.getMessage(), ioException);
                throw ioException;
            }
        }

        /**
         * Reads one object per call; each call builds a fresh HessianInput and sets up its
         * whitelist again before reading.
         */
        @Override
        public Object deserialize(InputStream inputStream) throws IOException {
            final HessianInput input = new HessianInput(inputStream);
            // Builds only this engine's, Flink's and the JDK's classes (less Hessian's own deny
            // list); any other class named in a packet is read as a map.
            final ClassFactory classFactory = input.getSerializerFactory().getClassFactory();
            classFactory.setWhitelist(true);
            classFactory.allow("kd.bos.*");
            classFactory.allow("org.apache.flink.*");

            final Object object = input.readObject();
            // Closing here also closes the decoder's buffered stream over the frame.
            inputStream.close();
            input.close();
            return object;
        }
    }
}
