/*
 * Runs a Netty server that listens on a given port and hands each accepted connection to a
 * pipeline built by SocksServerInitializer. The class also holds static settings read through
 * getters: user agent, connection hash, CDN domain, TLS flag, server IP and the cdn map. Every
 * instance shares these settings, and the map is filled once, when the class is initialized.
 * start() runs runServer() on a new thread, which binds, blocks until the channel closes and then
 * shuts both event loop groups down. stop() can race with that bind, so both sides take the
 * instance lock and use the stopped flag to close a channel bound after stop().
 */
package app.syvador.tcp2ws;

import android.util.Log;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.lsposed.lsparanoid.DeobfuscatorHelper;

public class Tcp2WsServer {

    /**
     * Static, so it is shared by every server instance; only setTls changes it.
     */
    private static boolean tls = false;
    /**
     * One boss thread accepts connections and the worker group serves them. Both groups are shut
     * down when runServer() ends, so an instance covers a single run.
     */
    final NioEventLoopGroup bossGroup = new NioEventLoopGroup(1);
    final NioEventLoopGroup workerGroup = new NioEventLoopGroup();
    /**
     * Null before the bind succeeds and again after stop(). Both runServer() and stop() assign it
     * only while holding the instance lock.
     */
    Channel serverChannel;
    /**
     * Set by stop(), so that a bind that finishes after stop() was called is closed at once.
     */
    private boolean stopped;
    /**
     * These three start with the defaults set in the static block below. serverIP has no default
     * and stays null until setServerIP is called.
     */
    private static String userAgent;
    private static String connHash;
    private static String cdnDomain;
    private static String serverIP;

    /**
     * Keys are fixed strings or the host addresses of resolved names, and each maps to a string
     * value. A later put with an equal key replaces the earlier value, so entry order matters.
     */
    private final static HashMap<String, String> cdn = new HashMap<>(50);

    static {
        // Defaults only; the matching static setters replace them at any time.
        userAgent = DeobfuscatorHelper.getString(-194732902752825L, StringChunks.chunks);
        connHash = DeobfuscatorHelper.getString(-194651298374201L, StringChunks.chunks);
        cdnDomain = DeobfuscatorHelper.getString(-194655593341497L, StringChunks.chunks);
        // Fixed entries that need no network lookup, so these always end up in the map.
        cdn.put(DeobfuscatorHelper.getString(-194659888308793L, StringChunks.chunks), DeobfuscatorHelper.getString(-195158104515129L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-195115154842169L, StringChunks.chunks), DeobfuscatorHelper.getString(-195063615234617L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-195055025300025L, StringChunks.chunks), DeobfuscatorHelper.getString(-195003485692473L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-194964830986809L, StringChunks.chunks), DeobfuscatorHelper.getString(-194913291379257L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-194904701444665L, StringChunks.chunks), DeobfuscatorHelper.getString(-195402917651001L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-195359967978041L, StringChunks.chunks), DeobfuscatorHelper.getString(-195312723337785L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-195256888762937L, StringChunks.chunks), DeobfuscatorHelper.getString(-195209644122681L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-195703565361721L, StringChunks.chunks), DeobfuscatorHelper.getString(-195656320721465L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-195604781113913L, StringChunks.chunks), DeobfuscatorHelper.getString(-195531766669881L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-195523176735289L, StringChunks.chunks), DeobfuscatorHelper.getString(-195450162291257L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-195956968432185L, StringChunks.chunks), DeobfuscatorHelper.getString(-195918313726521L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-195875364053561L, StringChunks.chunks), DeobfuscatorHelper.getString(-195832414380601L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-195789464707641L, StringChunks.chunks), DeobfuscatorHelper.getString(-195720745230905L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-196231846339129L, StringChunks.chunks), DeobfuscatorHelper.getString(-196193191633465L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-196150241960505L, StringChunks.chunks), DeobfuscatorHelper.getString(-196107292287545L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-196064342614585L, StringChunks.chunks), DeobfuscatorHelper.getString(-196021392941625L, StringChunks.chunks));
        // Host names are resolved at class load; the group stops at the first unresolvable one
        try {
            // Each InetAddress.getByName call can block on a DNS lookup during class
            // initialization, so the first use of the class waits for it.
            cdn.put(InetAddress.getByName(DeobfuscatorHelper.getString(-196528199082553L, StringChunks.chunks)).getHostAddress(), DeobfuscatorHelper.getString(-196352105423417L, StringChunks.chunks));
            cdn.put(InetAddress.getByName(DeobfuscatorHelper.getString(-196343515488825L, StringChunks.chunks)).getHostAddress(), DeobfuscatorHelper.getString(-196712882676281L, StringChunks.chunks));
            cdn.put(InetAddress.getByName(DeobfuscatorHelper.getString(-196704292741689L, StringChunks.chunks)).getHostAddress(), DeobfuscatorHelper.getString(-197077954896441L, StringChunks.chunks));
            cdn.put(InetAddress.getByName(DeobfuscatorHelper.getString(-197039300190777L, StringChunks.chunks)).getHostAddress(), DeobfuscatorHelper.getString(-196893271302713L, StringChunks.chunks));
            cdn.put(InetAddress.getByName(DeobfuscatorHelper.getString(-196850321629753L, StringChunks.chunks)).getHostAddress(), DeobfuscatorHelper.getString(-197258343522873L, StringChunks.chunks));
        } catch (UnknownHostException ignored) {
        }
        cdn.put(DeobfuscatorHelper.getString(-197215393849913L, StringChunks.chunks), DeobfuscatorHelper.getString(-197172444176953L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-197129494503993L, StringChunks.chunks), DeobfuscatorHelper.getString(-197610530841145L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-197601940906553L, StringChunks.chunks), DeobfuscatorHelper.getString(-197528926462521L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-197485976789561L, StringChunks.chunks), DeobfuscatorHelper.getString(-197443027116601L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-197400077443641L, StringChunks.chunks), DeobfuscatorHelper.getString(-197906883584569L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-197863933911609L, StringChunks.chunks), DeobfuscatorHelper.getString(-197820984238649L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-197778034565689L, StringChunks.chunks), DeobfuscatorHelper.getString(-197735084892729L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-197692135219769L, StringChunks.chunks), DeobfuscatorHelper.getString(-197649185546809L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-198155991687737L, StringChunks.chunks), DeobfuscatorHelper.getString(-198130221883961L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-198087272211001L, StringChunks.chunks), DeobfuscatorHelper.getString(-198040027570745L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-198031437636153L, StringChunks.chunks), DeobfuscatorHelper.getString(-197949833257529L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-197941243322937L, StringChunks.chunks), DeobfuscatorHelper.getString(-198443754496569L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-198400804823609L, StringChunks.chunks), DeobfuscatorHelper.getString(-198357855150649L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-198314905477689L, StringChunks.chunks), DeobfuscatorHelper.getString(-198271955804729L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-198229006131769L, StringChunks.chunks), DeobfuscatorHelper.getString(-198722927370809L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-198714337436217L, StringChunks.chunks), DeobfuscatorHelper.getString(-198658502861369L, StringChunks.chunks));
        // Same rule as the group above, but the failure is printed rather than ignored. For
        // example, if the third lookup fails, the first two entries stay and the last two are
        // skipped.
        try {
            cdn.put(InetAddress.getByName(DeobfuscatorHelper.getString(-198649912926777L, StringChunks.chunks)).getHostAddress(), DeobfuscatorHelper.getString(-198473819267641L, StringChunks.chunks));
            cdn.put(InetAddress.getByName(DeobfuscatorHelper.getString(-198980625408569L, StringChunks.chunks)).getHostAddress(), DeobfuscatorHelper.getString(-198834596520505L, StringChunks.chunks));
            cdn.put(InetAddress.getByName(DeobfuscatorHelper.getString(-198791646847545L, StringChunks.chunks)).getHostAddress(), DeobfuscatorHelper.getString(-199199668740665L, StringChunks.chunks));
            cdn.put(InetAddress.getByName(DeobfuscatorHelper.getString(-199161014035001L, StringChunks.chunks)).getHostAddress(), DeobfuscatorHelper.getString(-199530381222457L, StringChunks.chunks));
            cdn.put(InetAddress.getByName(DeobfuscatorHelper.getString(-199521791287865L, StringChunks.chunks)).getHostAddress(), DeobfuscatorHelper.getString(-199345697628729L, StringChunks.chunks));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // These fixed entries run whether or not the previous group failed, because that group's
        // exception is caught.
        cdn.put(DeobfuscatorHelper.getString(-199337107694137L, StringChunks.chunks), DeobfuscatorHelper.getString(-199813849063993L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-199758014489145L, StringChunks.chunks), DeobfuscatorHelper.getString(-199685000045113L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-199663525208633L, StringChunks.chunks), DeobfuscatorHelper.getString(-199590510764601L, StringChunks.chunks));
        cdn.put(DeobfuscatorHelper.getString(-200084432003641L, StringChunks.chunks), DeobfuscatorHelper.getString(-200015712526905L, StringChunks.chunks));
        // Last resolved group; a failure here leaves the map with every entry added before it.
        try {
            cdn.put(InetAddress.getByName(DeobfuscatorHelper.getString(-199964172919353L, StringChunks.chunks)).getHostAddress(), DeobfuscatorHelper.getString(-200337835074105L, StringChunks.chunks));
            cdn.put(InetAddress.getByName(DeobfuscatorHelper.getString(-200316360237625L, StringChunks.chunks)).getHostAddress(), DeobfuscatorHelper.getString(-200135971611193L, StringChunks.chunks));
            cdn.put(InetAddress.getByName(DeobfuscatorHelper.getString(-200629892850233L, StringChunks.chunks)).getHostAddress(), DeobfuscatorHelper.getString(-200488158929465L, StringChunks.chunks));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static setters affect all instances, including a server that is already running.
     */
    public static void setCdnDomain(String cdnDomain) {
        Tcp2WsServer.cdnDomain = cdnDomain;
    }

    public static String getCdnDomain() {
        return cdnDomain;
    }

    public static void setUserAgent(String ua) {
        userAgent = ua;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setConnHash(String connHash) {
        Tcp2WsServer.connHash = connHash;
    }

    public static String getConnHash() {
        return connHash;
    }

    public static void setTls(boolean tls) {
        Tcp2WsServer.tls = tls;
    }

    public static boolean isTls() {
        return tls;
    }

    /**
     * Returns the live map itself, so a change made by any caller is seen everywhere.
     */
    public static Map<String, String> getCdn() {
        return cdn;
    }

    public static String getServerIP() {
        return serverIP;
    }

    public static void setServerIP(String ip) {
        serverIP = ip;
    }

    /**
     * Blocks its thread from bind until the server channel closes. start() always runs it on a
     * thread of its own.
     */
    private void runServer(int port) {
        try {
            // The LoggingHandler at DEBUG logs server-channel events; each accepted child channel
            // is set up by SocksServerInitializer on the worker group.
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .handler(new LoggingHandler(LogLevel.DEBUG))
                    .childHandler(new SocksServerInitializer());

            // sync() waits for the bind to finish. A bind failure, such as the port already being
            // in use, throws here and goes to the catch. serverChannel is assigned only after a
            // successful bind, under the same lock as stop(); if stop() came first, the channel
            // is closed at once.
            Channel channel;
            synchronized (this) {
                channel = serverChannel = b.bind(DeobfuscatorHelper.getString(-194840276935225L, StringChunks.chunks), port).sync().channel();
                if (stopped) {
                    // Java locks are reentrant, so calling the synchronized stop() while holding
                    // the lock does not block. It closes the channel and nulls serverChannel.
                    stop();
                }
            }
            // Returns once the channel is closed, whether by stop() or because the channel itself
            // closed. Execution then falls through to finally.
            channel.closeFuture().sync();
        } catch (Exception e) {
            // Catches bind failures and an InterruptedException from either sync(). The server
            // simply ends with a log entry and nothing is rethrown.
            Log.e(DeobfuscatorHelper.getString(-194814507131449L, StringChunks.chunks), DeobfuscatorHelper.getString(-194767262491193L, StringChunks.chunks), e);
        } finally {
            // Runs on success and on failure alike. shutdownGracefully returns a future that is
            // not awaited, so this method can return before the threads stop.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    /**
     * Starts a server on the port given as the one argument.
     */
    public static void main(String[] args) {
        // A missing argument throws ArrayIndexOutOfBoundsException and a non-numeric one throws
        // NumberFormatException. The thread started here is non-daemon, so the JVM keeps running
        // after main returns.
        new Tcp2WsServer().start(Integer.parseInt(args[0]));
    }

    /**
     * Returns before the bind has happened. A stop() before the bind closes the channel as soon
     * as it is bound.
     */
    public synchronized void start(int port) {
        // Each call starts a new thread; nothing stops start() from being called twice on the same
        // instance.
        new Thread(() -> runServer(port)).start();
    }

    /**
     * Safe to call at any time and more than once; a second call finds serverChannel null and only
     * sets the flag again. Closing the channel completes its close future, which releases
     * runServer().
     */
    public synchronized void stop() {
        stopped = true;
        if (serverChannel != null) {
            serverChannel.close();
            serverChannel = null;
        }
    }
}
