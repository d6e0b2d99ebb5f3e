/*
 * Runs the relay's pieces end to end on one two-thread event loop group. A local Netty WebSocket
 * server on a random port upgrades requests for /ws and queues its channels and the binary frames
 * it receives. handshake() connects a WebSocketRelayHandler to that server through ResolverHolder,
 * and relayClient() sets up a loopback socket whose accepted end uses TcpRelayHandler. The tests
 * check data in both directions, close propagation, a refused upgrade, and how the resolver reads
 * the server IP. The server IP is static state: it is set before each test and cleared after.
 */
package app.syvador.tcp2ws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The relay as SocksConnectHandler joins it: WsClientInitializer, WebSocketRelayHandler and
 * ResolverHolder towards a WebSocket server made here, TcpRelayHandler on a real client socket.
 * The URIs name a host that does not resolve; the server IP points at this machine.
 */
class WebSocketRelayTest {
    /**
     * These two threads serve the test WebSocket server, the client bootstrap and every
     * relayClient server; the group is shut down after each test.
     */
    private final NioEventLoopGroup group = new NioEventLoopGroup(2);
    /**
     * Capacity is eight; add() throws IllegalStateException once the queue is full instead of
     * blocking.
     */
    private final BlockingQueue<byte[]> serverFrames = new ArrayBlockingQueue<>(8);
    /**
     * Server-side channels in the order they were accepted, so that a test can write to or close
     * the server end.
     */
    private final BlockingQueue<Channel> serverChannels = new ArrayBlockingQueue<>(8);
    /**
     * The port the OS chose for the WebSocket server when it was bound to port 0.
     */
    private int wsPort;

    @BeforeEach
    void startWebSocketServer() throws Exception {
        // Sends every resolve to loopback, which is how the unresolvable host in handshake()
        // reaches this server.
        Tcp2WsServer.setServerIP("127.0.0.1");
        // sync() waits for the bind, so wsPort is known before any test runs.
        wsPort = ((InetSocketAddress) new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        serverChannels.add(channel);
                        // The aggregator hands WebSocketServerProtocolHandler whole requests, with
                        // bodies capped at 65536 bytes.
                        channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler("/ws"), new SimpleChannelInboundHandler<>() {
                                    // Receives what the protocol handler passes on: HTTP requests
                                    // for paths other than /ws, and data frames. Frame bytes are
                                    // copied out because the frame is released after channelRead0
                                    // returns.
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext context, Object msg) {
                                        // Any other path is refused the upgrade.
                                        if (msg instanceof FullHttpRequest request) {
                                            var response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.FORBIDDEN);
                                            // With Content-Length 0 the client's HTTP decoder can
                                            // finish the 403 response without waiting for the
                                            // connection to close.
                                            HttpUtil.setContentLength(response, 0);
                                            context.writeAndFlush(response);
                                        }
                                        else if (msg instanceof BinaryWebSocketFrame frame)
                                            serverFrames.add(ByteBufUtil.getBytes(frame.content()));
                                    }
                                });
                    }
                })
                .bind("127.0.0.1", 0).sync().channel().localAddress()).getPort();
    }

    @AfterEach
    void shutDown() {
        // Clears the static server IP so that resolves made after this test do an ordinary lookup.
        Tcp2WsServer.setServerIP(null);
        // A zero quiet period and zero timeout start the shutdown at once; the call does not wait
        // for it to finish.
        group.shutdownGracefully(0, 0, TimeUnit.SECONDS);
    }

    /**
     * Connects a WebSocketRelayHandler to the local server at the given path and waits up to five
     * seconds for the handshake to settle; callers check the outcome themselves.
     */
    private WebSocketRelayHandler handshake(String path) throws Exception {
        // Names under .invalid never resolve in DNS, so the connect succeeds only because
        // ResolverHolder returns the server IP.
        var uri = new URI("ws://relay.invalid:" + wsPort + path);
        // Arguments: WebSocket version 13, no subprotocol, extensions allowed, a User-Agent
        // header, and a frame payload limit of 1024³ = 1073741824 bytes.
        var handler = new WebSocketRelayHandler(WebSocketClientHandshakerFactory.newHandshaker(
                uri, WebSocketVersion.V13, null, true,
                new DefaultHttpHeaders().add("User-Agent", "tcp2ws-test"), 1024 * 1024 * 1024));
        // Connecting by host name makes the Bootstrap use ResolverHolder; sync() waits only for
        // the TCP connect, not for the handshake.
        new Bootstrap()
                .group(group)
                .resolver(ResolverHolder.resolver)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 2500)
                .handler(new WsClientInitializer(null, uri.getHost(), wsPort, handler))
                .connect(uri.getHost(), wsPort).sync();
        // await() returns false on a timeout rather than throwing, so the tests read isDone or
        // isSuccess afterwards.
        handler.handshakePromise.await(5, TimeUnit.SECONDS);
        return handler;
    }

    /** A client socket whose accepted end relays through TcpRelayHandler, as after a SOCKS reply. */
    private Socket relayClient(WebSocketRelayHandler handler) throws Exception {
        // A fresh loopback server on each call; its accepted channel relays into the WebSocket
        // channel that the handshake produced.
        var local = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        channel.pipeline().addLast(new TcpRelayHandler(handler.handshakePromise.channel()));
                        // firstContext() is TcpRelayHandler's context, so frames the relay handler
                        // writes through it go straight out to the client socket.
                        handler.outboundContext = channel.pipeline().firstContext();
                    }
                })
                .bind("127.0.0.1", 0).sync().channel();
        var socket = new Socket("127.0.0.1", ((InetSocketAddress) local.localAddress()).getPort());
        // The five-second read timeout turns a relay that never arrives into a
        // SocketTimeoutException instead of a hang.
        socket.setSoTimeout(5000);
        // Frames are relayed once the accepted end has set outboundContext.
        for (var i = 0; i < 100 && handler.outboundContext == null; i++) Thread.sleep(50);
        return socket;
    }

    @Test
    void relaysBothWaysAndClientCloseClosesWebSocket() throws Exception {
        var handler = handshake("/ws");
        assertTrue(handler.handshakePromise.isSuccess());
        // take() blocks until the server has accepted; after a successful handshake exactly one
        // channel is queued.
        var serverChannel = serverChannels.take();

        try (var socket = relayClient(handler)) {
            // Server to client: the 4-byte payload should appear as plain bytes on the socket.
            serverChannel.writeAndFlush(new BinaryWebSocketFrame(Unpooled.copiedBuffer("down", StandardCharsets.UTF_8)));
            assertEquals("down", new String(socket.getInputStream().readNBytes(4), StandardCharsets.UTF_8));

            // Client to server: TcpRelayHandler wraps these two bytes in a binary frame, and the
            // server queues them.
            socket.getOutputStream().write("up".getBytes(StandardCharsets.UTF_8));
            assertArrayEquals("up".getBytes(StandardCharsets.UTF_8), serverFrames.poll(5, TimeUnit.SECONDS));
        }
        // Closing the socket at the end of the try block makes TcpRelayHandler close the
        // WebSocket; await() returns true once that close completes.
        assertTrue(handler.handshakePromise.channel().closeFuture().await(5, TimeUnit.SECONDS));
    }

    @Test
    void webSocketCloseClosesClient() throws Exception {
        var handler = handshake("/ws");
        try (var socket = relayClient(handler)) {
            // The server-side close reaches the client WebSocket channel, whose closeFuture
            // listener closes the accepted end, so the socket reads end of stream (-1).
            serverChannels.take().close();
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void refusedUpgradeFailsHandshake() throws Exception {
        // /other is not the server's WebSocket path, so the server answers 403 and the promise
        // fails rather than timing out.
        var handler = handshake("/other");
        assertTrue(handler.handshakePromise.isDone());
        assertFalse(handler.handshakePromise.isSuccess());
    }

    @Test
    void serverIpIsReadAtEachResolve() throws Exception {
        // resolve() on an unresolved address goes through the overridden doResolve.
        var resolver = ResolverHolder.resolver.getResolver(group.next());
        var name = InetSocketAddress.createUnresolved("localhost", 8080);
        assertEquals(new InetSocketAddress("127.0.0.1", 8080), resolver.resolve(name).get());

        // The same resolver instance now does an ordinary lookup, which shows the setting is read
        // on each call rather than when the resolver was built.
        Tcp2WsServer.setServerIP(null);
        var usual = resolver.resolve(name).get();
        // Compared with the JDK's own answer for localhost, which need not be 127.0.0.1.
        assertEquals(InetAddress.getByName("localhost"), usual.getAddress());
        assertEquals(8080, usual.getPort());
    }
}
