package dev.subprofile.app;

import kotlin.jvm.functions.Function0;

/**
 * {@link Function0} used by {@link MainActivity}. Fields:
 * <ul>
 *   <li>{@link #kind} is the state saved in this object for use by {@link #invoke} to choose which
 *       method to call:
 *       <ul>
 *         <li>0 = {@link MainActivity#acknowledgeProvision()}</li>
 *         <li>1 = {@link MainActivity#acknowledgeConnectA()}</li>
 *         <li>2 = {@link MainActivity#acknowledgeConnectB()}</li>
 *         <li>3 = {@link MainActivity#acknowledgeNoneA()}</li>
 *         <li>4 = {@link MainActivity#acknowledgeNoneB()}</li>
 *         <li>other = {@link MainActivity#acknowledgeNoneC()}</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class MainSupplier implements Function0<Object> {
    /**
     * Constructs the {@link MainSupplier}, saving the {@link #kind} field to identify which method
     * should be called later when {@link #invoke} is called.
     * @param kind Initializes {@link #kind} field.
     */
    public MainSupplier(int kind) {
        // Only kind is stored; the target methods are static and take no arguments.
        this.kind = kind;  // save which method should be called
    }

    /**
     * Identifies which method is to be called by {@link #invoke}. This field is initialized during
     * construction of the object.
     */
    public final int kind;

    /**
     * The value returned by the chosen method is passed back unchanged, null included.
     */
    @Override public final Object invoke() {
        // Select which method to call based on kind field (set by constructor).
        switch (kind) {
            case 0:  return MainActivity.acknowledgeProvision();
            case 1:  return MainActivity.acknowledgeConnectA();
            case 2:  return MainActivity.acknowledgeConnectB();
            // Cases 3 and 4 and the default all call different acknowledgeNone methods.
            case 3:  return MainActivity.acknowledgeNoneA();
            case 4:  return MainActivity.acknowledgeNoneB();
            // Any kind above 4, or any negative kind, falls through to acknowledgeNoneC.
            default: return MainActivity.acknowledgeNoneC();
        }
    }
}
