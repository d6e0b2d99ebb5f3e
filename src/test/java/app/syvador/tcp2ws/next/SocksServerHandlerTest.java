/*
 * Feeds raw SOCKS bytes into an EmbeddedChannel that holds the port-unification decoder and the
 * shared SocksServerHandler, then checks the bytes written back and whether the channel is still
 * open. Outbound buffers are read in the order they were written, and each one is released after
 * it is copied.
 */
package app.syvador.tcp2ws.next;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.socksx.SocksPortUnificationServerHandler;

import org.junit.jupiter.api.Test;

/**
 * The client side of SocksServerInitializer's pipeline, without the logging handler. Here the
 * CDN settings hold empty strings (see README), so SocksConnectHandler fails on every request and
 * answers it with its own close: an empty write, then the close. SocksServerHandler's own close
 * writes nothing, which tells the two apart.
 */
class SocksServerHandlerTest {
    /**
     * Version 5, one method offered, method 0 (no authentication).
     */
    private static final byte[] GREETING = {5, 1, 0};

    private static EmbeddedChannel client(byte[]... messages) {
        // SocksPortUnificationServerHandler reads the first byte and installs the SOCKS4 or SOCKS5
        // decoder that SocksServerHandler then receives from.
        var channel = new EmbeddedChannel(new SocksPortUnificationServerHandler(), SocksServerHandler.instance);
        // Written in order, so the command decoder added for the greeting is already in place when
        // the next message arrives.
        for (var message : messages) channel.writeInbound(Unpooled.wrappedBuffer(message));
        return channel;
    }

    private static byte[] nextReply(EmbeddedChannel channel) {
        ByteBuf reply = channel.readOutbound();
        try {
            return ByteBufUtil.getBytes(reply);
        } finally {
            reply.release();
        }
    }

    @Test
    void greetingThenConnectRequestsReachSocksConnectHandler() {
        var socks5 = client(GREETING, new byte[]{5, 1, 0, 1, 127, 0, 0, 1, 0, 80});
        // The greeting gets no-auth, and the command request is decoded after it.
        assertArrayEquals(new byte[]{5, 0}, nextReply(socks5));
        assertArrayEquals(new byte[0], nextReply(socks5));
        assertFalse(socks5.isOpen());

        var socks4 = client(new byte[]{4, 1, 0, 80, 127, 0, 0, 1, 0});
        assertArrayEquals(new byte[0], nextReply(socks4));
        assertFalse(socks4.isOpen());
    }

    @Test
    void bindRequestClosesConnection() {
        // Command 2 is BIND, which SocksServerHandler refuses.
        var channel = client(GREETING, new byte[]{5, 2, 0, 1, 127, 0, 0, 1, 0, 80});
        // Discards the {5, 0} reply to the greeting.
        nextReply(channel);
        // Nothing else was written, so the close came from SocksServerHandler and not from
        // SocksConnectHandler.
        assertNull(channel.readOutbound());
        assertFalse(channel.isOpen());
    }
}
