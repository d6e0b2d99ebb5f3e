/*
 * Hands the WebSocket Bootstrap one shared resolver group; for each event loop it builds a
 * DefaultNameResolver whose doResolve is overridden, and asAddressResolver() wraps that name
 * resolver so the port of the requested socket address is carried over to the result.
 */
package app.syvador.tcp2ws;

import io.netty.resolver.AddressResolver;
import io.netty.resolver.AddressResolverGroup;
import io.netty.resolver.DefaultNameResolver;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Promise;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The resolver of the WebSocket Bootstrap, which calls resolve. While Tcp2WsServer.getServerIP()
 * is set, every host name resolves to that address, port kept; while it is null, names resolve as
 * usual. The setting is read at each resolve.
 */
public final class ResolverHolder {
    public static final AddressResolverGroup<InetSocketAddress> resolver = new AddressResolverGroup<>() {
        @Override
        protected AddressResolver<InetSocketAddress> newResolver(EventExecutor executor) {
            return new DefaultNameResolver(executor) {
                @Override
                protected void doResolve(String inetHost, Promise<InetAddress> promise) throws Exception {
                    // Read on every call and never cached, so a setServerIP change applies to the
                    // next connect made with an existing resolver.
                    var serverIP = Tcp2WsServer.getServerIP();
                    if (serverIP == null) super.doResolve(inetHost, promise);
                    else promise.setSuccess(InetAddress.getByName(serverIP));
                }
            }.asAddressResolver();
        }
    };

    private ResolverHolder() {
    }
}
