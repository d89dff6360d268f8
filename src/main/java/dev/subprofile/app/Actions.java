/*
 * Shared string constants for the cross-profile protocol. They cover the intent action names, the
 * extra keys that Auth signs and checks and BridgeActivity reads, and the operation names that
 * BridgeActivity's switch dispatches on.
 */
package dev.subprofile.app;

public final class Actions {
    private Actions() {}

    public static final String BRIDGE = "com.example.subprofile.action.BRIDGE";
    public static final String RELINK = "com.example.subprofile.action.RELINK";
    public static final String OPEN = "com.example.subprofile.action.OPEN";


    /**
     * Extra keys shared by the signer and the verifier.
     */
    public static final String X_OP = "op";
    public static final String X_PKG = "pkg";
    public static final String X_BASE = "base";
    public static final String X_SPLITS = "splits";
    /**
     * BridgeActivity returns the service binder under this key, wrapped in a Bundle.
     */
    public static final String X_BINDER = "binder";
    public static final String X_TS = "ts";
    public static final String X_SIG = "sig";
    /**
     * This is also the preference key under which Auth stores the shared secret.
     */
    public static final String X_SECRET = "secret";
    public static final String X_SYSTEM = "system";


    public static final String OP_SET_LOCK = "set_lock";
    public static final String OP_BIND = "bind";
    public static final String OP_LAUNCH = "launch";
    public static final String OP_UNINSTALL = "uninstall";
    public static final String OP_INSTALL = "install";

}
