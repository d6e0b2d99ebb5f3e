/*
 * Client-side WebSocket endpoint for one tunnel. When the channel becomes active it sends the
 * handshake, completes handshakePromise from the server's HTTP response, and afterwards copies
 * each binary frame's payload to outboundContext, the SOCKS client's context. handshakePromise is
 * created in handlerAdded, so it exists as soon as the handler enters a pipeline.
 * SocksConnectHandler listens on that promise to send its SOCKS reply, and sets outboundContext
 * once the reply is written.
 */
package app.syvador.tcp2ws;

import android.util.Log;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.util.CharsetUtil;

import org.lsposed.lsparanoid.DeobfuscatorHelper;

public final class WebSocketRelayHandler extends SimpleChannelInboundHandler<Object> {
    public final WebSocketClientHandshaker handshaker;
    /**
     * Null until the SOCKS reply has been written; binary frames arriving before then are dropped.
     */
    public ChannelHandlerContext outboundContext;
    public ChannelPromise handshakePromise;

    public WebSocketRelayHandler(final WebSocketClientHandshaker handshaker) {
        this.handshaker = handshaker;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext context) {
        handshakePromise = context.newPromise();
    }

    @Override
    public void channelActive(ChannelHandlerContext context) {
        this.handshaker.handshake(context.channel());
    }

    @Override
    public void channelRead0(ChannelHandlerContext context, Object msg) {
        var channel = context.channel();
        // The first message after the handshake request is the aggregated HTTP response; a
        // rejected handshake fails the promise instead of throwing.
        if (!this.handshaker.isHandshakeComplete()) {
            try {
                handshaker.finishHandshake(channel, (FullHttpResponse) msg);
                handshakePromise.setSuccess();
            } catch (WebSocketHandshakeException e) {
                handshakePromise.setFailure(e);
            }
            return;
        }

        // A full HTTP response after the handshake is unexpected, so its status and body go into
        // the exception message.
        if (msg instanceof FullHttpResponse response) {
            throw new IllegalStateException(
                    DeobfuscatorHelper.getString(-194148787200569L, ObfuscatedStrings.chunks) + response.status() +
                            DeobfuscatorHelper.getString(-194526744322617L, ObfuscatedStrings.chunks) + response.content().toString(CharsetUtil.UTF_8) + ')');
        }

        var frame = (WebSocketFrame) msg;
        // Only binary frames are forwarded, and the payload is copied because
        // SimpleChannelInboundHandler releases the frame after this method returns.
        if (frame instanceof BinaryWebSocketFrame wsFrame) if (outboundContext != null)
            outboundContext.writeAndFlush(wsFrame.content().copy());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        Log.e(DeobfuscatorHelper.getString(-194470909747769L, ObfuscatedStrings.chunks),
                DeobfuscatorHelper.getString(-194423665107513L, ObfuscatedStrings.chunks), cause);
        // Failing the promise here lets SocksConnectHandler send a failure reply instead of
        // leaving the client waiting.
        if (!handshakePromise.isDone()) handshakePromise.setFailure(cause);
        context.close();
    }
}
