/*
 * Sets up each accepted client channel with debug logging and then Netty's SOCKS port unification
 * handler, which detects SOCKS4 or SOCKS5 and installs the matching decoder. The shared
 * SocksServerHandler instance comes last.
 */
package app.syvador.tcp2ws;

import app.syvador.tcp2ws.next.SocksServerHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.socksx.SocksPortUnificationServerHandler;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

public final class SocksServerInitializer extends ChannelInitializer<Channel> {

    @Override
    public void initChannel(Channel channel) {
        var pipeline = channel.pipeline();

        pipeline.addLast(new LoggingHandler(LogLevel.DEBUG), new SocksPortUnificationServerHandler(), SocksServerHandler.instance);
    }
}
