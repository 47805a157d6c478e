/*
 * Stand-in for the root shell library's entry point under its obfuscated names (not served by any
 * registry).
 */
package b.c.b;

import b.c.a.c.b_2;

public class a_2 {

    public static b_2 a(boolean root) {
        return new b_2();
    }
}
