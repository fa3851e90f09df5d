/*
 * Builds Netty TCP servers and clients that exchange serialized request and response objects as
 * length-prefixed frames. NettyTransport holds shared settings and event loop groups and copies
 * them into each NettyServer or NettyClient it builds. On both sides the pipeline splits the byte
 * stream on a 4-byte length prefix, turns each frame into one object and serializes outbound
 * objects the same way. A server hands each RequestPacket to the Dispatcher along with a
 * NettyServerSender that writes the ResponsePacket back on the same channel. A client keys each
 * pending Call by request id in waitList and completes it when the matching ResponsePacket
 * arrives, the write fails or the connection closes.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algox.flink.enhance.krpc.Dispatcher;
import kd.bos.algox.flink.enhance.krpc.KRpcException;
import kd.bos.algox.flink.enhance.krpc.PortInfo;
import kd.bos.algox.flink.enhance.krpc.impl.DispatcherImpl;
import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;
import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsgPlus;
import kd.bos.algox.flink.enhance.krpc.impl.transport.netty4.ByteBufAllocatorFactory;
import kd.bos.algox.flink.enhance.krpc.impl.transport.netty4.NioServerSocketChannelEnhance;
import kd.bos.algox.flink.enhance.krpc.impl.transport.netty4.NioSocketChannelEnhance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

public class NettyTransport {
    private static final Log log = LogFactory.getLog("NettyTransport");

    private Compress compress;
    private Serialize serialize;
    private Dispatcher dispatcher;
    private boolean tcpNoDelay;
    /**
     * Connect timeout in milliseconds, passed to each client as CONNECT_TIMEOUT_MILLIS.
     */
    private int connectTimeout = 5000;
    /**
     * Starts at Integer.MAX_VALUE and is copied into every client and server built here, where it
     * is cast to int for the frame decoder.
     */
    private long maxFrameSize = Integer.MAX_VALUE;

    /**
     * Shared by every server built here; NettyServer.shutdown shuts these groups down, which also
     * stops them for the transport and for any other server built from it.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    /**
     * Defaults to Hessian serialization, one accept thread and two I/O threads; compress and
     * dispatcher stay null until set.
     */
    public NettyTransport() {
        this.serialize = Utils.newHessianSerialize();
        this.bossGroup = new NioEventLoopGroup(1);
        this.workerGroup = new NioEventLoopGroup(2);
    }

    public void setMaxFrameSize(long maxFrameSize) {
    }

    /**
     * Shuts down the current group before replacing it, so call this before buildServer; a server
     * built earlier keeps the group that was just shut down.
     */
    public void setBossGroup(EventLoopGroup bossGroup) {
        this.bossGroup.shutdownGracefully();
        this.bossGroup = bossGroup;
    }

    /**
     * As with setBossGroup, servers built before this call keep the old group, which has been shut
     * down.
     */
    public void setWorkerGroup(EventLoopGroup workerGroup) {
        this.workerGroup.shutdownGracefully();
        this.workerGroup = workerGroup;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setCompress(Compress compress) {
        this.compress = compress;
    }

    public void setSerialize(Serialize serialize) {
        this.serialize = serialize;
    }

    public void setDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    /**
     * The client runs on the caller's event loop group, not on this transport's workerGroup.
     * Settings are copied now, so later setter calls here do not reach clients that were already
     * built.
     */
    public Client buildClient(String host, int port, NioEventLoopGroup eventLoopGroup) {
        final NettyClient client = new NettyClient(host, port, eventLoopGroup);
        client.setCompress(compress);
        client.setSerialize(serialize);
        client.setConnectTimeout(connectTimeout);
        client.setMaxFrameLength(maxFrameSize);
        client.setTcpNoDelay(tcpNoDelay);
        return client;
    }

    /**
     * Copies the current settings, including the shared boss and worker groups and the dispatcher
     * that will receive every request; the server's own 100M frame default is replaced by
     * maxFrameSize.
     */
    public Server buildServer(String bindAddress, PortInfo port) {
        final NettyServer server = new NettyServer(bindAddress, port);
        server.setBossGroup(bossGroup);
        server.setWorkerGroup(workerGroup);
        server.setCompress(compress);
        server.setSerialize(serialize);
        server.setDispatcher(dispatcher);
        server.setMaxFrameLength(maxFrameSize);
        server.setTcpNoDelay(tcpNoDelay);
        return server;
    }

    /**
     * Names threads after the prefix plus a counter starting at 0, e.g. prefix io gives io-0,
     * io-1. MessageFormat formats the counter as a locale number, so count 1000 gives io-1,000 in
     * an English locale.
     */
    public static class NettyThreadFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        public NettyThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(@NotNull Runnable r) {
            final Thread thread = new Thread(r);
            thread.setName(MessageFormat.format("{0}-{1}", name, count.getAndIncrement()));
            return thread;
        }
    }

    /**
     * Sits after LengthFieldBasedFrameDecoder, so each byteBuf passed in holds one frame's payload
     * with the length prefix already stripped, and it yields one object for the next handler.
     */
    public static class PacketDecoder extends ByteToMessageDecoder {
        private final Compress compress;
        private final Serialize serialize;

        public PacketDecoder(Compress compress, Serialize serialize) {
            this.compress = compress;
            this.serialize = serialize;
        }

        @Override
        protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) throws Exception {
            final ByteBufInputStream inputStream = new ByteBufInputStream(byteBuf);
            // The 64K buffer reads ahead from byteBuf and advances its reader index; because the
            // frame holds only the one serialized object, reading that object consumes the whole
            // frame.
            final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 1024 * 64);
            final Object read = this.serialize.deserialize(bufferedInputStream);
            list.add(read);
        }
    }

    /**
     * LengthFieldPrepender is added before this encoder, so on the way out it runs after it and
     * prefixes the 4-byte length. super(false) asks Netty for a heap buffer rather than a direct
     * one.
     */
    public static class PacketEncoder extends MessageToByteEncoder<Object> {
        private final Serialize serialize;

        public PacketEncoder(Compress compress, Serialize serialize) {
            super(false);
            this.serialize = serialize;
        }

        @Override
        protected void encode(ChannelHandlerContext channelHandlerContext, Object o, ByteBuf byteBuf) throws Exception {
            final ByteBufOutputStream outputStream = new ByteBufOutputStream(byteBuf);
            // Bytes reach byteBuf only when this buffered stream is flushed or closed, so the
            // Serialize implementation must do one of the two; HessianSerialize closes it.
            final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 1024 * 64);
            this.serialize.serialize(o, bufferedOutputStream);
        }
    }

    /**
     * Binds one listening channel on the first port of its PortInfo that accepts the bind, and
     * feeds decoded requests to the dispatcher.
     */
    public static class NettyServer implements Server {
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final String bindAddress;
        private final PortInfo port;
        /**
         * Stays -1 until a bind succeeds; after that it holds the actual bound port, read back
         * from the channel.
         */
        private int bindPort = -1;

        private Compress compress;
        private Serialize serialize;
        private long maxFrameLength = 1024 * 1024 * 100; // 100M
        private Dispatcher dispatcher;

        private boolean tcpNoDelay = true;
        private Channel serverChannel;

        private EventLoopGroup bossGroup;
        private EventLoopGroup workerGroup;

        public NettyServer(String bindAddress, PortInfo port) {
            this.bindAddress = bindAddress;
            this.port = port;
        }

        public void setTcpNoDelay(boolean tcpNoDelay) {
            this.tcpNoDelay = tcpNoDelay;
        }

        public void setDispatcher(Dispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        public void setCompress(Compress compress) {
            this.compress = compress;
        }

        public void setSerialize(Serialize serialize) {
            this.serialize = serialize;
        }

        public void setBossGroup(EventLoopGroup bossGroup) {
            this.bossGroup = bossGroup;
        }

        public void setWorkerGroup(EventLoopGroup workerGroup) {
            this.workerGroup = workerGroup;
        }

        public void setMaxFrameLength(long maxFrameLength) {
            this.maxFrameLength = maxFrameLength;
        }

        /**
         * Only the call that flips started from false to true runs doStart; later calls return at
         * once. If doStart throws, the flag is reset so start can be tried again.
         */
        @Override
        public void start() throws InterruptedException {
            if (this.started.compareAndSet(false, true)) {
                Objects.requireNonNull(this.serialize);
                try {
                    doStart();
                } catch (Throwable t) {
                    this.started.set(false);
                    throw t;
                }
            }
        }

        private void doStart() throws InterruptedException {
            final ServerBootstrap b = new ServerBootstrap();
            // Boss threads accept connections; each accepted socket gets the child options and the
            // pipeline below on a worker thread, while SO_BACKLOG applies to the listening socket.
            b.group(this.bossGroup, this.workerGroup)
                    .channel(NioServerSocketChannelEnhance.class)
                    .childOption(ChannelOption.TCP_NODELAY, this.tcpNoDelay)
                    .childOption(ChannelOption.SO_REUSEADDR, Boolean.TRUE)
                    .childOption(ChannelOption.ALLOCATOR, ByteBufAllocatorFactory.INSTANCE)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) throws Exception {
                            // Inbound bytes pass the frame decoder, then PacketDecoder, then the
                            // request handler; outbound objects pass PacketEncoder, then
                            // LengthFieldPrepender. Example: a 10-byte serialized reply leaves as
                            // 14 bytes, a 4-byte length of 10 and then the payload, and the peer's
                            // frame decoder strips those 4 bytes again. Frames longer than
                            // maxFrameLength are rejected by the decoder.
                            ch.pipeline()
                                    .addLast(new LengthFieldBasedFrameDecoder((int) maxFrameLength, 0, 4, 0, 4))
                                    .addLast(new LengthFieldPrepender(4))
                                    .addLast(new PacketDecoder(compress, serialize))
                                    .addLast(new PacketEncoder(compress, serialize))
                                    .addLast(new ChannelInboundHandlerAdapter() {
                                        @Override
                                        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                                            // Anything that is not a RequestPacket is logged and
                                            // dropped without a reply.
                                            if (!(msg instanceof RequestPacket)) {
                                                log.error("NettyServer receive unknown packet: " + msg);
                                                return;
                                            }
                                            final RequestPacket packet = (RequestPacket) msg;
                                            // The sender is bound to this connection, so whatever
                                            // the dispatcher answers for this packet id goes back
                                            // to the client that asked.
                                            final NettyServerSender sender = new NettyServerSender(ctx.channel());
                                            dispatcher.postMessage(new RemoteMsgPlus(packet.getId(), packet.getRequestData(), sender));
                                        }
                                    });
                        }
                    })
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true);

            // A non-range PortInfo gives endPort equal to startPort, so only one bind is tried.
            final int startPort = this.port.getStart();
            final int endPort = this.port.isRange() ? this.port.getEnd() : startPort;
            Exception fatal = null;
            // Tries the ports in order and keeps the first that binds. For range 9000-9002 with
            // 9000 taken, fatal holds that failure, 9001 binds, fatal is cleared and bindPort
            // becomes 9001.
            for (int i = startPort; i <= endPort; i++) {
                try {
                    ChannelFuture f = b.bind(bindAddress, i).sync();
                    this.serverChannel = f.channel();
                    // Reading the port back matters when the requested port is 0 and the OS picks
                    // one.
                    this.bindPort = ((InetSocketAddress) this.serverChannel.localAddress()).getPort();
                    fatal = null;
                    break;
                } catch (Exception ex) {
                    fatal = ex;
                }
            }
            if (fatal == null) {
                log.info("NettyServer start success, desc: " + this.toString());
            } else {
                // When every bind fails, only the last port's exception is kept as the cause.
                final String portDesc = this.port.isRange() ? "[" + startPort + "-" + endPort + "]" : String.valueOf(startPort);
                final String errorMsg = "NettyServer start fail on: " + bindAddress + ":" + portDesc + ", " + fatal.getMessage();
                log.error(errorMsg, fatal);
                throw new RuntimeException(errorMsg, fatal);
            }
        }

        /**
         * Closes the listening channel if one was bound and gracefully shuts down both event loop
         * groups.
         */
        @Override
        public void shutdown() {
            if (this.serverChannel != null) {
                this.serverChannel.close();
            }
            this.bossGroup.shutdownGracefully();
            this.workerGroup.shutdownGracefully();
        }

        /**
         * Returns -1 until start has succeeded.
         */
        @Override
        public int getPort() {
            return this.bindPort;
        }

        @Override
        public String toString() {
            return MessageFormat.format("NettyServer({0}:{1}):status={2},compress={3},serialize={4}", bindAddress, this.bindPort,
                    this.started.get() ? "started" : "not_start",
                    this.compress == null ? "null" : this.compress.getName(),
                    this.serialize == null ? "null" : this.serialize.getName()
            );
        }
    }

    /**
     * Writes replies on the channel the request arrived on; the id must be the request's id so the
     * client can find its pending call.
     */
    public static class NettyServerSender implements ServerSender {
        private final Channel channel;

        public NettyServerSender(Channel channel) {
            this.channel = channel;
        }

        @Override
        public void send(String id, Object result) {
            // The ResponsePacket passes through this channel's PacketEncoder and length prepender;
            // writeAndFlush may be called from a thread outside the event loop.
            channel.writeAndFlush(ResponsePacket.success(id, result));
        }

        @Override
        public void sendFail(String id, Throwable throwable) {
            channel.writeAndFlush(ResponsePacket.fail(id, throwable));
        }
    }

    /**
     * Holds one connection. Each ask registers a Call under a fresh request id in waitList, and
     * the reply handler or a failure path removes the entry when it completes the call.
     */
    public static class NettyClient implements Client {
        private final AtomicBoolean connected = new AtomicBoolean(false);
        /**
         * Concurrent because ask runs on caller threads while replies, write failures and
         * connection loss are handled on the event loop.
         */
        private final ConcurrentHashMap<String, Call> waitList = new ConcurrentHashMap<>();
        private final String host;
        private final int port;
        private final NioEventLoopGroup workerGroup;

        private Compress compress;
        private Serialize serialize;
        private long maxFrameLength = Integer.MAX_VALUE; // 2G
        private int connectTimeout;
        private boolean tcpNoDelay = true;

        private Channel channel;

        public NettyClient(String host, int port, NioEventLoopGroup workerGroup) {
            this.host = host;
            this.port = port;
            this.workerGroup = workerGroup;
        }

        public void setTcpNoDelay(boolean tcpNoDelay) {
            this.tcpNoDelay = tcpNoDelay;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public void setCompress(Compress compress) {
            this.compress = compress;
        }

        public void setSerialize(Serialize serialize) {
            this.serialize = serialize;
        }

        public void setMaxFrameLength(long maxFrameLength) {
            this.maxFrameLength = maxFrameLength;
        }

        /**
         * Uses the same guard as NettyServer.start: only the first call connects, and a failed
         * connect resets connected so it can be retried. Needs a worker group and a serializer.
         */
        @Override
        public void connect() throws InterruptedException {
            if (this.connected.compareAndSet(false, true)) {
                Objects.requireNonNull(this.workerGroup);
                Objects.requireNonNull(this.serialize);
                try {
                    doConnect();
                } catch (Throwable t) {
                    this.connected.set(false);
                    throw t;
                }
            }
        }

        private void doConnect() throws InterruptedException {
            final Bootstrap b = new Bootstrap();
            b.group(workerGroup);
            b.channel(NioSocketChannelEnhance.class);
            // CONNECT_TIMEOUT_MILLIS bounds how long the connect attempt waits; NettyTransport
            // passes 5000 ms unless it is changed.
            b.option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.TCP_NODELAY, tcpNoDelay)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout)
                    .option(ChannelOption.ALLOCATOR, ByteBufAllocatorFactory.INSTANCE);

            b.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    // Uses the same framing and codec stack as the server, with a last handler
                    // that matches responses to pending calls.
                    ch.pipeline()
                            .addLast(new LengthFieldBasedFrameDecoder((int) maxFrameLength, 0, 4, 0, 4))
                            .addLast(new LengthFieldPrepender(4))
                            .addLast(new PacketDecoder(compress, serialize))
                            .addLast(new PacketEncoder(compress, serialize))
                            .addLast(new ChannelInboundHandlerAdapter() {
                                @Override
                                public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                                    if (!(msg instanceof ResponsePacket)) {
                                        log.error("NettyClient receive unknown packet: " + msg);
                                        return;
                                    }
                                    final ResponsePacket responsePacket = (ResponsePacket) msg;
                                    // The reply's id is the RequestPacket id that the server
                                    // echoed back.
                                    final Call call = waitList.get(responsePacket.getId());
                                    // A reply whose id is not pending, such as one that arrives
                                    // after its call has already failed, is logged and dropped.
                                    if (call == null) {
                                        DispatcherImpl.log.error("Receive unknown package: " + responsePacket.getId());
                                        return;
                                    }
                                    try {
                                        if (responsePacket.isOk()) {
                                            call.onSuccess(responsePacket.getResponse());
                                        } else {
                                            call.onFail(responsePacket.getError());
                                        }
                                    } finally {
                                        // Removed in finally, so the entry is freed even when the
                                        // callback throws.
                                        waitList.remove(responsePacket.getId());
                                    }
                                }

                                // Each call still in waitList is failed with a KRpcException, and
                                // fail removes its entry; the ConcurrentHashMap key view allows
                                // that removal during the loop.
                                @Override
                                public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                                    // No answer comes over a closed connection to what is still pending.
                                    for (String id : waitList.keySet()) {
                                        fail(id, new KRpcException("Connection to {0}:{1} closed before an answer came.", host, String.valueOf(port)));
                                    }
                                    super.channelInactive(ctx);
                                }
                            });
                }
            });

            // Blocks until the connection is made; sync rethrows a connect failure, and connect
            // then resets connected.
            this.channel = b.connect(host, port).sync().channel();
            log.info("NettyClient connect success, desc: " + this.toString());
        }

        /**
         * Fire-and-forget: the request is still tracked by id, but IgnoredCall discards the reply
         * or the failure.
         */
        @Override
        public void tell(RemoteMsg param) {
            ask(param, IgnoredCall.instance);
        }

        /**
         * channel is set only by a successful connect, so connect must come first.
         */
        @Override
        public void ask(RemoteMsg param, Call call) {
            final RequestPacket request = RequestPacket.newRequest(param);
            // Registered before writing, so a reply that comes back quickly finds its call.
            waitList.put(request.getId(), call);
            // A failed write completes the call through fail instead of leaving it pending.
            channel.writeAndFlush(request).addListener(future -> {
                if (!future.isSuccess()) {
                    fail(request.getId(), future.cause());
                }
            });
        }

        /**
         * Removing before calling means a call that was already completed or failed is not failed
         * a second time.
         */
        private void fail(String id, Throwable cause) {
            final Call call = waitList.remove(id);
            if (call != null) {
                call.onFail(cause);
            }
        }

        /**
         * Closes only the connection, not the caller's event loop group; pending calls are then
         * failed by channelInactive.
         */
        @Override
        public void close() {
            this.channel.close();
        }

        @Override
        public String toString() {
            return MessageFormat.format("NettyClient({0}:{1}):status={2},compress={3},serialize={4}", host, port,
                    this.connected.get() ? "connected" : "not_connect",
                    this.compress == null ? "null" : this.compress.getName(),
                    this.serialize == null ? "null" : this.serialize.getName()
            );
        }
    }

    /**
     * Shared no-op callback that tell uses to discard results.
     */
    private static class IgnoredCall implements Client.Call {
        public static final IgnoredCall instance = new IgnoredCall();

        @Override
        public void onSuccess(Object result) {

        }

        @Override
        public void onFail(Throwable throwable) {

        }
    }
}
