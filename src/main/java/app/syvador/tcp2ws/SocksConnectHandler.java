/*
 * Turns a SOCKS4 or SOCKS5 CONNECT request into a WebSocket connection. channelRead0 builds a URI
 * from the requested address, optionally swapped for a CDN host, and dials it through the shared
 * bootstrap on the client's own event loop. When the WebSocketRelayHandler finishes its handshake,
 * a promise calls the version-specific ConnectDone method, which sends the SOCKS reply. Once that
 * reply is written, the matching Established method removes this handler and adds a
 * TcpRelayHandler. From then on client bytes go to the WebSocket channel, and frames come back
 * through the relay handler's outboundContext.
 */
package app.syvador.tcp2ws;

import android.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.socksx.SocksMessage;
import io.netty.handler.codec.socksx.v4.DefaultSocks4CommandResponse;
import io.netty.handler.codec.socksx.v4.Socks4CommandRequest;
import io.netty.handler.codec.socksx.v4.Socks4CommandStatus;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandResponse;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequest;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;

import java.net.URI;

import lombok.SneakyThrows;

import org.lsposed.lsparanoid.DeobfuscatorHelper;

public final class SocksConnectHandler extends SimpleChannelInboundHandler<SocksMessage> {
    /**
     * Reconfigured and reused by every request this handler reads; each channelRead0 call
     * overwrites its group and channel handler before connecting.
     */
    public final Bootstrap bootstrap = new Bootstrap();

    @SneakyThrows
    @Override
    public void channelRead0(ChannelHandlerContext context, SocksMessage message) {
        // Only CONNECT requests carry a destination; any other SOCKS message leaves addrStr null,
        // and the client is closed without a reply.
        String addrStr = null;
        if (message instanceof Socks4CommandRequest m) {
            addrStr = m.dstAddr();
        } else if (message instanceof Socks5CommandRequest m) {
            addrStr = m.dstAddr();
        }
        if (addrStr == null) {
            context.close();
            return;
        }

        // The URI prefix depends on whether the server runs in TLS mode; the address and the CDN
        // domain are appended further down.
        var uriStr = (Tcp2WsServer.isTls()
                ? DeobfuscatorHelper.getString(-193654865961529L, ObfuscatedStrings.chunks)
                : DeobfuscatorHelper.getString(-193637686092345L, ObfuscatedStrings.chunks))
                + DeobfuscatorHelper.getString(-193650570994233L, ObfuscatedStrings.chunks);
        // Look up a CDN host for the address, trimming up to three trailing characters
        String cdnHost = null;
        var removeLength = 0;
        while (cdnHost == null && removeLength <= 3) {
            cdnHost = Tcp2WsServer.getCdn().get(addrStr.substring(0, addrStr.length() - removeLength));
            removeLength++;
        }
        // Without a CDN match, the raw destination address goes into the URI.
        if (cdnHost != null) addrStr = cdnHost;
        uriStr += addrStr + DeobfuscatorHelper.getString(-193633391125049L, ObfuscatedStrings.chunks)
                + Tcp2WsServer.getCdnDomain() + DeobfuscatorHelper.getString(-193607621321273L, ObfuscatedStrings.chunks);
        URI uri = new URI(uriStr);
        // The fallbacks keep scheme and host non-null when the built URI lacks them, so the
        // comparisons below never see null.
        String scheme = uri.getScheme() == null ? DeobfuscatorHelper.getString(-193568966615609L, ObfuscatedStrings.chunks) : uri.getScheme();
        String host = uri.getHost() == null ? DeobfuscatorHelper.getString(-193581851517497L, ObfuscatedStrings.chunks) : uri.getHost();
        int port;
        // With no explicit port, one scheme maps to 80 and another to 443; any other scheme leaves
        // the port at -1.
        if (uri.getPort() == -1) if (DeobfuscatorHelper.getString(-193521721975353L, ObfuscatedStrings.chunks).equalsIgnoreCase(scheme)) port = 80;
        else if (DeobfuscatorHelper.getString(-194050002952761L, ObfuscatedStrings.chunks).equalsIgnoreCase(scheme)) port = 443;
        else port = -1;
        else port = uri.getPort();
        SslContext sslContext = null;
        // A client TLS context is built only for the matching scheme; a null context makes
        // WsClientInitializer skip the SSL handler.
        if (DeobfuscatorHelper.getString(-194032823083577L, ObfuscatedStrings.chunks).equalsIgnoreCase(scheme)) sslContext = SslContextBuilder.forClient().build();

        // The handshake headers carry the server's user agent and connection hash, and the last
        // argument caps frame payloads at 1 GiB (1024 * 1024 * 1024 bytes).
        var handler = new WebSocketRelayHandler(WebSocketClientHandshakerFactory.newHandshaker(
                uri,
                WebSocketVersion.V13,
                DeobfuscatorHelper.getString(-194015643214393L, ObfuscatedStrings.chunks),
                true,
                new DefaultHttpHeaders()
                        .add(DeobfuscatorHelper.getString(-194011348247097L, ObfuscatedStrings.chunks), Tcp2WsServer.getUserAgent())
                        .add(DeobfuscatorHelper.getString(-193955513672249L, ObfuscatedStrings.chunks), Tcp2WsServer.getConnHash())
                , 1024 * 1024 * 1024));
        // Created on the client's executor, so the reply listeners run on the client channel's
        // event loop; on success its value is the connected WebSocket channel.
        var promise = context.executor().<Channel>newPromise();
        // The SOCKS version decides which reply format is sent once the handshake settles.
        if (message instanceof Socks4CommandRequest) {
            promise.addListener((FutureListener<Channel>) it -> onSocks4ConnectDone(context, handler, it));
        } else {
            var request = (Socks5CommandRequest) message;
            promise.addListener((FutureListener<Channel>) it -> onSocks5ConnectDone(context, request, handler, it));
        }

        bootstrap
                .group(context.channel().eventLoop())
                .resolver(ResolverHolder.resolver)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 2500)
                .handler(new WsClientInitializer(sslContext, host, port, handler));
        bootstrap.connect(uri.getHost(), port);
        // handshakePromise exists only after WsClientInitializer has added the relay handler,
        // whose handlerAdded creates it; its outcome is copied into the SOCKS promise.
        handler.handshakePromise.addListener((ChannelFutureListener) it -> {
            if (it.isSuccess()) promise.setSuccess(it.channel());
            else promise.setFailure(it.cause());
        });
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        // Logs the error, then closes the client after flushing an empty buffer, so writes already
        // queued go out before the socket closes.
        Log.e(DeobfuscatorHelper.getString(-193895384130105L, ObfuscatedStrings.chunks),
                DeobfuscatorHelper.getString(-193848139489849L, ObfuscatedStrings.chunks), cause);
        var channel = context.channel();
        if (channel.isActive()) channel
                .writeAndFlush(Unpooled.EMPTY_BUFFER)
                .addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Sends SUCCESS echoing the requested address type, address and port, and switches to relaying
     * only after that reply has been written; on failure it sends FAILURE and closes the client.
     */
    public void onSocks5ConnectDone(ChannelHandlerContext context, Socks5CommandRequest request, WebSocketRelayHandler handler, Future<?> future) {
        // getNow is null on failure; webSocketChannel is only used on the success path.
        var webSocketChannel = (Channel) future.getNow();

        if (future.isSuccess()) context
                .channel()
                .writeAndFlush(new DefaultSocks5CommandResponse(
                        Socks5CommandStatus.SUCCESS,
                        request.dstAddrType(),
                        request.dstAddr(),
                        request.dstPort()
                ))
                .addListener((ChannelFutureListener) it -> onSocks5Established(context, handler, webSocketChannel, it));
        else {
            context.channel().writeAndFlush(new DefaultSocks5CommandResponse(
                    Socks5CommandStatus.FAILURE,
                    request.dstAddrType()
            ));

            var clientChannel = context.channel();
            // Closing only after an empty flush lets the FAILURE reply reach the client before the
            // socket goes.
            if (clientChannel.isActive()) clientChannel
                    .writeAndFlush(Unpooled.EMPTY_BUFFER)
                    .addListener(ChannelFutureListener.CLOSE);
        }
    }

    public void onSocks5Established(ChannelHandlerContext context, WebSocketRelayHandler handler, Channel webSocketChannel, ChannelFuture future) {
        // This handler leaves the pipeline so that later client bytes reach the TcpRelayHandler
        // added below, which forwards them to webSocketChannel.
        context.pipeline().remove(this);

        // Gives the relay handler the client context, so binary frames from the WebSocket are
        // written back to this client.
        handler.outboundContext = context;
        context.pipeline().addLast(new TcpRelayHandler(webSocketChannel));
    }

    /**
     * Same flow as the SOCKS5 path, but SOCKS4 replies carry only a status: SUCCESS before
     * relaying, REJECTED_OR_FAILED before closing.
     */
    public void onSocks4ConnectDone(ChannelHandlerContext context, WebSocketRelayHandler handler, Future<?> future) {
        var webSocketChannel = (Channel) future.getNow();

        if (future.isSuccess()) context
                .channel()
                .writeAndFlush(new DefaultSocks4CommandResponse(Socks4CommandStatus.SUCCESS))
                .addListener((ChannelFutureListener) it -> onSocks4Established(context, handler, webSocketChannel, it));
        else {
            context.channel().writeAndFlush(new DefaultSocks4CommandResponse(Socks4CommandStatus.REJECTED_OR_FAILED));

            var clientChannel = context.channel();
            if (clientChannel.isActive()) clientChannel
                    .writeAndFlush(Unpooled.EMPTY_BUFFER)
                    .addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Mirrors onSocks5Established: drop this handler, point the relay handler's outboundContext at
     * the client, and add a TcpRelayHandler.
     */
    public void onSocks4Established(ChannelHandlerContext context, WebSocketRelayHandler handler, Channel webSocketChannel, ChannelFuture future) {
        context.pipeline().remove(this);

        handler.outboundContext = context;
        context.pipeline().addLast(new TcpRelayHandler(webSocketChannel));
    }
}
