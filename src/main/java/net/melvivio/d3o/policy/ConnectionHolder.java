/*
 * Wraps a PolicyChecker built from an Android Context and exposes one blocking usability check,
 * which initializes the checker and then runs its network and license check. It also holds the
 * static string decoder that the other classes call for their names and tags.
 */
package net.melvivio.d3o.policy;

import android.content.Context;

public class ConnectionHolder {
    private final PolicyChecker checker;

    // XOR-decodes from the last character backwards, alternating two keys
    public static String decode(Object obj) {
        // The cast throws ClassCastException for a non-String argument, and a null argument fails
        // on length().
        String str = (String) obj;
        char[] buff = new char[str.length()];
        int i = buff.length - 1;
        while (i >= 0) {
            buff[i] = (char) (str.charAt(i) ^ 0x6A);
            i--;
            // With an odd length the loop ends here after the first key. For length 3, indices 2
            // and 0 use 0x6A and index 1 uses 0x7B.
            if (i < 0) {
                break;
            }
            buff[i] = (char) (str.charAt(i) ^ 0x7B);
            i--;
        }
        return new String(buff);
    }

    public ConnectionHolder(Context context) {
        this.checker = new PolicyChecker(context);
    }

    public boolean isUsable() {
        // initialize runs before every check, so each call starts from a freshly prepared checker.
        this.checker.initialize();
        return this.checker.checkNetwork();
    }
}
