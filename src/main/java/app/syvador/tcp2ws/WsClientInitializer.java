/*
 * Builds the pipeline for one outgoing WebSocket connection. In order, it adds an optional TLS
 * handler, the HTTP client codec, chunked writes, an aggregator that turns the handshake response
 * into a FullHttpResponse, the compression extension handler, and finally the given
 * WebSocketRelayHandler. Each instance holds a single relay handler, so it serves one connection.
 */
package app.syvador.tcp2ws;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.stream.ChunkedWriteHandler;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class WsClientInitializer extends ChannelInitializer<Channel> {
    public final SslContext sslContext;
    public final String host;
    public final int port;
    public final WebSocketRelayHandler relayHandler;

    @Override
    public void initChannel(Channel channel) {
        var pipeline = channel.pipeline();

        // host and port are passed as the peer address, which lets the TLS engine send the host
        // name; a null sslContext means plain TCP.
        if (sslContext != null) pipeline.addLast(sslContext.newHandler(channel.alloc(), host, port));

        // The aggregator limit is 1 GiB, matching the frame payload limit set in
        // SocksConnectHandler.
        pipeline.addLast(
                new HttpClientCodec(),
                new ChunkedWriteHandler(),
                new HttpObjectAggregator(1024 * 1024 * 1024),
                WebSocketClientCompressionHandler.INSTANCE,
                relayHandler
        );
    }
}
