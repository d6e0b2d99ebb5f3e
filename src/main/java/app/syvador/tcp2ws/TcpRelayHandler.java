/*
 * Relays the bytes of an accepted client socket into an already open WebSocket channel and ties
 * the two connections' lifetimes together, so closing either one closes both.
 */
package app.syvador.tcp2ws;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import lombok.RequiredArgsConstructor;

/**
 * Client-to-server half of the relay: each buffer the client sends goes to the WebSocket channel
 * as one binary frame. Either side closing closes the other.
 */
@RequiredArgsConstructor
public final class TcpRelayHandler extends SimpleChannelInboundHandler<ByteBuf> {
    /**
     * Not owned by this handler: it only writes frames to this channel and closes it.
     */
    public final Channel webSocketChannel;

    @Override
    public void handlerAdded(ChannelHandlerContext context) {
        // Registered as soon as the handler joins the pipeline, so a WebSocket close at any later
        // point also closes the client; if the channel is already closed, Netty runs the listener
        // at once.
        webSocketChannel.closeFuture().addListener((ChannelFutureListener) it -> context.close());
    }

    @Override
    public void channelRead0(ChannelHandlerContext context, ByteBuf message) {
        // retain() because SimpleChannelInboundHandler releases message after this returns.
        webSocketChannel.writeAndFlush(new BinaryWebSocketFrame(message.retain()));
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        // The listener above then closes this context again, which has no effect on a channel that
        // is already closed.
        webSocketChannel.close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        // Closing the client makes channelInactive run, which closes the WebSocket as well.
        context.close();
    }
}
