/*
 * Exercises the krpc transport at three levels: Flink RpcService, dispatcher and actor ref, and
 * the Netty client and server. At the top level, two services on loopback play server and client:
 * the server hosts the endpoints and the client reaches them through gateway proxies. These tests
 * cover plain and fenced calls, a missing endpoint, and one-way calls that must leave no reply
 * waiting. Below that, a dispatcher gets a ref to an absent actor, a client reconnects and fails
 * its pending ask when the peer hangs up, Hessian turns a pair into a Map, and a server takes the
 * first free port of a range.
 */
package kd.bos.algox.flink.enhance.krpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kd.bos.algox.flink.enhance.krpc.impl.DispatcherConfig;
import kd.bos.algox.flink.enhance.krpc.impl.DispatcherImpl;
import kd.bos.algox.flink.enhance.krpc.impl.RemoteMsg;
import kd.bos.algox.flink.enhance.krpc.impl.transport.Client;
import kd.bos.algox.flink.enhance.krpc.impl.transport.NettyTransport;
import kd.bos.algox.flink.enhance.krpc.impl.transport.Serialize;
import kd.bos.algox.flink.enhance.krpc.impl.transport.Server;
import kd.bos.algox.flink.enhance.krpc.impl.transport.Utils;

import io.netty.channel.nio.NioEventLoopGroup;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.flink.api.common.time.Time;
import org.apache.flink.runtime.rpc.FencedRpcEndpoint;
import org.apache.flink.runtime.rpc.FencedRpcGateway;
import org.apache.flink.runtime.rpc.RpcEndpoint;
import org.apache.flink.runtime.rpc.RpcGateway;
import org.apache.flink.runtime.rpc.RpcService;
import org.apache.flink.runtime.rpc.exceptions.FencingTokenException;
import org.junit.jupiter.api.Test;

class KRpcServiceTest {
    /**
     * Used both to bind every service and in the address the test expects endpoints to have.
     */
    private static final String HOST = "127.0.0.1";

    public interface EchoGateway extends RpcGateway {
        CompletableFuture<String> echo(String text);
    }

    public interface FencedEchoGateway extends FencedRpcGateway<UUID> {
        CompletableFuture<String> echo(String text);
    }

    /** Answers on its main thread, through a callAsync to itself. */
    public static class EchoEndpoint extends RpcEndpoint implements EchoGateway {
        /**
         * The id "echo" becomes the last path segment of the endpoint's address and the suffix of
         * each reply.
         */
        EchoEndpoint(RpcService rpcService) {
            super(rpcService, "echo");
        }

        @Override
        public CompletableFuture<String> echo(String text) {
            // Gateway calls arrive on the endpoint's main thread; callAsync runs the lambda there
            // again, so a call with "hi" yields "hi@echo".
            validateRunsInMainThread();
            return callAsync(() -> {
                validateRunsInMainThread();
                return text + "@" + getEndpointId();
            }, Time.seconds(5));
        }
    }

    /**
     * Holds the token given at construction; in the test a call made with any other token fails
     * with FencingTokenException instead of reaching echo.
     */
    public static class FencedEchoEndpoint extends FencedRpcEndpoint<UUID> implements FencedEchoGateway {
        FencedEchoEndpoint(RpcService rpcService, UUID token) {
            super(rpcService, "fenced-echo", token);
        }

        @Override
        public CompletableFuture<String> echo(String text) {
            // Answers at once, with no main-thread hop; a token mismatch has already failed the
            // call before it gets here.
            return CompletableFuture.completedFuture(text);
        }
    }

    public interface NoteGateway extends RpcGateway {
        /**
         * A void method is a one-way call in Flink RPC: the caller gets no reply to wait for.
         */
        void note(int value);

        CompletableFuture<Integer> noted();
    }

    public static class NoteEndpoint extends RpcEndpoint implements NoteGateway {
        /**
         * Read and written only by gateway calls on the endpoint's main thread, so it needs no
         * locking.
         */
        private int sum;

        NoteEndpoint(RpcService rpcService) {
            super(rpcService, "note");
        }

        @Override
        public void note(int value) {
            sum += value;
        }

        @Override
        public CompletableFuture<Integer> noted() {
            // Read after the 300 notes, so it returns 45150 only if every earlier note was handled
            // before this ask.
            return CompletableFuture.completedFuture(sum);
        }
    }

    /**
     * Each call builds a separate service bound on HOST; tests read the bound port back through
     * getPort.
     */
    private static RpcService service() {
        return RpcServiceFactory.createKRpcService(new DispatcherConfig(), null, "0", HOST, Optional.empty());
    }

    @Test
    void remoteGatewayCallsAndFencing() throws Exception {
        RpcService server = service();
        RpcService client = service();
        try {
            EchoEndpoint echo = new EchoEndpoint(server);
            // The endpoint is started before its address is used or any client connects to it.
            echo.start();
            UUID token = UUID.randomUUID();
            FencedEchoEndpoint fenced = new FencedEchoEndpoint(server, token);
            fenced.start();
            assertTrue(echo.getAddress().startsWith("krpc://algox@" + HOST + ":" + server.getPort() + "/"));

            // connect returns a proxy of the gateway interface, and calls on it travel over the
            // client service to the server.
            EchoGateway gateway = client.connect(echo.getAddress(), EchoGateway.class).get(10, TimeUnit.SECONDS);
            assertEquals("hi@echo", gateway.echo("hi").get(10, TimeUnit.SECONDS));

            // The fenced connect sends the given token with every call.
            FencedEchoGateway right = client.connect(fenced.getAddress(), token, FencedEchoGateway.class).get(10, TimeUnit.SECONDS);
            assertEquals("ok", right.echo("ok").get(10, TimeUnit.SECONDS));
            // Connecting with a wrong token still succeeds; only the call is refused.
            FencedEchoGateway wrong = client.connect(fenced.getAddress(), UUID.randomUUID(), FencedEchoGateway.class).get(10, TimeUnit.SECONDS);
            ExecutionException refused = assertThrows(ExecutionException.class, () -> wrong.echo("no").get(10, TimeUnit.SECONDS));
            assertTrue(refused.getCause() instanceof FencingTokenException, String.valueOf(refused.getCause()));

            // Same host and port, but an id that no endpoint was started under.
            String missing = echo.getAddress().replace("/echo", "/no-such-endpoint");
            ExecutionException notConnected = assertThrows(ExecutionException.class,
                    () -> client.connect(missing, EchoGateway.class).get(10, TimeUnit.SECONDS));
            // The connect future fails, and the actor miss sits two causes deep, beneath the
            // ExecutionException and the exception connect reports.
            assertTrue(notConnected.getCause().getCause() instanceof KRpcActorMissException, String.valueOf(notConnected.getCause().getCause()));

            echo.closeAsync().get(10, TimeUnit.SECONDS);
        } finally {
            // Stopped in finally so both services release their ports and threads even when an
            // assertion fails.
            client.stopService().get(10, TimeUnit.SECONDS);
            server.stopService().get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void remoteOneWayCallsLeaveNoReplyPending() throws Exception {
        RpcService server = service();
        RpcService client = service();
        try {
            NoteEndpoint note = new NoteEndpoint(server);
            note.start();
            NoteGateway gateway = client.connect(note.getAddress(), NoteGateway.class).get(10, TimeUnit.SECONDS);
            // 1 + 2 + ... + 300 = 300 * 301 / 2 = 45150.
            for (int i = 1; i <= 300; i++) {
                gateway.note(i);
            }
            assertEquals(45150, gateway.noted().get(10, TimeUnit.SECONDS));
            // Reads private fields reflectively: the client's dispatcher holds a clients map whose
            // values are ClientReference entries, each with a waitList of asks still awaiting an
            // answer.
            Map<?, ?> clients = (Map<?, ?>) field(field(client, "dispatcher"), "clients");
            // The ask's own entry goes right after its answer is handed on.
            for (long end = System.currentTimeMillis() + 5000; pending(clients) > 0 && System.currentTimeMillis() < end;) {
                Thread.sleep(10);
            }
            // The 300 one-way notes add nothing here, and the single ask's entry must be gone as
            // well.
            assertEquals(0, pending(clients));
        } finally {
            client.stopService().get(10, TimeUnit.SECONDS);
            server.stopService().get(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Totals the waitList sizes of every client the dispatcher holds.
     */
    private static int pending(Map<?, ?> clients) throws Exception {
        int pending = 0;
        for (Object reference : clients.values()) {
            pending += ((Map<?, ?>) field(((DispatcherImpl.ClientReference) reference).getClient(), "waitList")).size();
        }
        return pending;
    }

    /**
     * getDeclaredField searches only the runtime class itself, so the field must be declared there
     * and not in a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Builds a dispatcher without an RpcService; its scheduled executor is set before start.
     */
    private static DispatcherImpl dispatcher(DispatcherConfig config) throws InterruptedException {
        DispatcherImpl dispatcher = new DispatcherImpl(config, ThreadPoolSuppliers.getDefault());
        dispatcher.setScheduledExecutor(new KScheduledExecutor(dispatcher, ThreadPoolSuppliers.getDefault()));
        dispatcher.start();
        return dispatcher;
    }

    @Test
    void missingActorFailsAndHeartbeatClosesTheRef() throws Exception {
        DispatcherImpl server = dispatcher(new DispatcherConfig());
        DispatcherConfig config = new DispatcherConfig();
        // A 100 ms ref check timeout lets the client notice the missing actor and close the ref
        // well within the 10 second wait below.
        config.setActorRefCheckTimeoutMillis(100);
        DispatcherImpl client = dispatcher(config);
        try {
            // The actor id exists on no side, so asks through this ref cannot be delivered.
            ActorRef ref = client.createActorRef("no-such-endpoint", HOST, server.getPort());
            assertFalse(ref.isLocal());
            CountDownLatch closed = new CountDownLatch(1);
            // The latch is released when the ref frees its resources, which the test takes as the
            // ref being closed.
            ref.addReleasableResource(closed::countDown);

            // 20 MiB: the channel writes it in slices through SplitChannelWritter.
            ExecutionException e = assertThrows(ExecutionException.class, () -> ref.ask(new byte[20 << 20]).get(10, TimeUnit.SECONDS));
            // The large payload still travels, and the server answers with a miss for the absent
            // actor.
            assertTrue(e.getCause() instanceof KRpcActorMissException, String.valueOf(e.getCause()));
            assertTrue(closed.await(10, TimeUnit.SECONDS));

            // The scheduled executor still runs tasks after the failed ask and the closed ref.
            assertEquals("done", client.getScheduledExecutor().schedule(() -> "done", 10, TimeUnit.MILLISECONDS).get(10, TimeUnit.SECONDS));
        } finally {
            client.shutdownAsync();
            server.shutdownAsync();
        }
    }

    @Test
    void clientConnectsAgainAfterAFailureAndFailsWhatIsPendingWhenItsConnectionDrops() throws Exception {
        InetAddress loopback = InetAddress.getByName(HOST);
        int port;
        // Binding port 0 gets a free port; the probe closes straight away, so nothing listens
        // there at the first connect.
        try (ServerSocket probe = new ServerSocket(0, 1, loopback)) {
            port = probe.getLocalPort();
        }
        // One event loop thread serves the client.
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        Client client = new NettyTransport().buildClient(HOST, port, group);
        try {
            // The first connect fails, and the same client object is connected again below once a
            // socket listens.
            assertThrows(ConnectException.class, client::connect);
            // This socket accepts the connection but never answers.
            try (ServerSocket silent = new ServerSocket(port, 1, loopback)) {
                client.connect();
                CompletableFuture<Object> answer = new CompletableFuture<>();
                client.ask(new RemoteMsg("echo", "hi"), new Client.Call() {
                    @Override
                    public void onSuccess(Object result) {
                        answer.complete(result);
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        answer.completeExceptionally(throwable);
                    }
                });
                // the peer reads the whole request and hangs up without answering
                try (Socket peer = silent.accept()) {
                    DataInputStream request = new DataInputStream(peer.getInputStream());
                    // A request is framed as a 4-byte length followed by that many bytes, so
                    // reading both consumes exactly one request.
                    request.readNBytes(request.readInt());
                }
                // Closing the peer drops the connection, and the ask still waiting fails with a
                // KRpcException.
                ExecutionException dropped = assertThrows(ExecutionException.class, () -> answer.get(10, TimeUnit.SECONDS));
                assertTrue(dropped.getCause() instanceof KRpcException, String.valueOf(dropped.getCause()));
            }
        } finally {
            // The client is closed before its event loop group shuts down.
            client.close();
            group.shutdownGracefully();
        }
    }

    @Test
    void packetsBuildOnlyThisEnginesFlinksAndTheJdksClasses() throws Exception {
        Serialize serialize = Utils.newHessianSerialize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // MutablePair comes from commons-lang3, which belongs neither to the engine, nor to Flink,
        // nor to the JDK.
        serialize.serialize(new RemoteMsg("echo", MutablePair.of("a", "b")), out);
        RemoteMsg read = (RemoteMsg) serialize.deserialize(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("echo", read.getEndpoint());
        // The pair is not rebuilt as its own class but comes back as a Map.
        assertTrue(read.getTarget() instanceof Map, String.valueOf(read.getTarget()));
    }

    @Test
    void serverBindsFirstFreePortOfRange() throws Exception {
        InetAddress loopback = InetAddress.getByName(HOST);
        // Up to 10 tries, since the port after a free one may already be busy.
        for (int attempt = 0; attempt < 10; attempt++) {
            // Holds first bound, so the server cannot take it.
            try (ServerSocket taken = new ServerSocket(0, 1, loopback)) {
                int first = taken.getLocalPort();
                // Binding and closing first + 1 at once shows it is free; a busy port skips to the
                // next try.
                try (ServerSocket probe = new ServerSocket(first + 1, 1, loopback)) {
                    probe.setReuseAddress(true);
                } catch (IOException busy) {
                    continue;
                }
                // With first held, the first free port of the range should be first + 1.
                Server server = new NettyTransport().buildServer(HOST, new PortInfo(first, first + 2));
                server.start();
                try {
                    assertEquals(first + 1, server.getPort());
                } finally {
                    server.shutdown();
                }
                return;
            }
        }
        // Reached only when all 10 tries found the neighbouring port busy.
        fail("no two adjacent free ports");
    }
}
