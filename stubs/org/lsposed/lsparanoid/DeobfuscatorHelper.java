/*
 * Stand-in for the string obfuscator's runtime, which no registry here serves. By the project's
 * rule on hidden strings it decodes nothing: every id gives an empty string, no plain text takes
 * the place of the calls, and the calls stay as written.
 */
package org.lsposed.lsparanoid;

public final class DeobfuscatorHelper {
    private DeobfuscatorHelper() {
    }

    /**
     * This stub ignores both arguments and always returns an empty string, whereas LSParanoid's
     * helper rebuilds the string for the id from the chunks.
     */
    public static String getString(long id, String[] chunks) {
        return "";
    }
}
