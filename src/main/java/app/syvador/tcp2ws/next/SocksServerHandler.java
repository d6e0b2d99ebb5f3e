/*
 * Drives the SOCKS handshake on the client connection after SocksPortUnificationServerHandler has
 * decoded the first message. It answers a SOCKS5 greeting itself, and once a CONNECT arrives it
 * installs SocksConnectHandler, removes itself and passes the request on, so later reads skip it.
 */
package app.syvador.tcp2ws.next;

import app.syvador.tcp2ws.SocksConnectHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.socksx.SocksMessage;
import io.netty.handler.codec.socksx.v4.Socks4CommandRequest;
import io.netty.handler.codec.socksx.v4.Socks4CommandType;
import io.netty.handler.codec.socksx.v5.DefaultSocks5InitialResponse;
import io.netty.handler.codec.socksx.v5.Socks5AuthMethod;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequest;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5CommandType;
import io.netty.handler.codec.socksx.v5.Socks5InitialRequest;

/**
 * Answers the SOCKS5 greeting with no authentication and hands each SOCKS4 or SOCKS5 CONNECT to a
 * new SocksConnectHandler. Anything else closes the client connection. One instance serves every
 * pipeline.
 */
@ChannelHandler.Sharable
public final class SocksServerHandler extends SimpleChannelInboundHandler<SocksMessage> {
    public static final SocksServerHandler instance = new SocksServerHandler();

    private SocksServerHandler() {
    }

    @Override
    public void channelRead0(ChannelHandlerContext context, SocksMessage message) {
        if (message instanceof Socks5InitialRequest) {
            // The client's next message is its command request.
            context.pipeline().addFirst(new Socks5CommandRequestDecoder());
            // Replies with the two bytes {5, 0}, meaning version 5 and no authentication, so the
            // client sends no credentials.
            context.writeAndFlush(new DefaultSocks5InitialResponse(Socks5AuthMethod.NO_AUTH));
        } else if (message instanceof Socks5CommandRequest m && m.type() == Socks5CommandType.CONNECT
                || message instanceof Socks4CommandRequest r && r.type() == Socks4CommandType.CONNECT) {
            // The connect handler is added before the removal so that, after remove(this), the
            // message fired from this context reaches it as the next inbound handler.
            context.pipeline().addLast(new SocksConnectHandler());
            context.pipeline().remove(this);
            context.fireChannelRead(message);
        } else {
            // Reached for BIND, UDP ASSOCIATE and any other message; the client gets no reply,
            // only the close.
            context.close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        // Any decoding or handler error ends the connection without a reply.
        context.close();
    }
}
