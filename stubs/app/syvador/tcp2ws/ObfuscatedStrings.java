/*
 * Stand-in for the obfuscator's generated chunk table of SocksConnectHandler and
 * WebSocketRelayHandler, which the sources do not hold. It carries no data.
 */
package app.syvador.tcp2ws;

final class ObfuscatedStrings {
    /**
     * Holds no elements, so reading any index throws ArrayIndexOutOfBoundsException.
     */
    static final String[] chunks = {};
}
