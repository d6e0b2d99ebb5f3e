/*
 * Stand-in for the obfuscator's generated chunk table of Tcp2WsServer, which the sources do not
 * hold. It carries no data.
 */
package app.syvador.tcp2ws;

final class StringChunks {
    /**
     * Holds no elements, so any indexed read throws ArrayIndexOutOfBoundsException.
     */
    static final String[] chunks = {};
}
