package dev.subprofile.app;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * {@link View.OnClickListener} used by {@link MainActivity}. Fields:
 * <ul>
 *   <li>{@link #handler} is passed by {@link #onClick} to the chosen method.</li>
 *   <li>{@link #kind} is the state saved in this object for use by {@link #onClick} to
 *       choose which method to call:
 *       <ul>
 *         <li>0 = {@link MainActivity#runClickAction}</li>
 *         <li>other = {@link MainActivity#runStatusButton}</li>
 *       </ul>
 *   </li>
 * </ul>
 */
public final class ViewClickListener implements View.OnClickListener {
    /**
     * Constructs the {@link ViewClickListener}, saving {@link #handler} and {@link #kind}
     * fields.
     * @param handler Initializes field of same name.
     * @param kind Initializes field of same name; identifies which method is to be called by the
     *             {@link #onClick} method.
     */
    public ViewClickListener(Function0<?> handler, int kind) {
        // Any kind other than 0 selects runStatusButton.
        this.kind = kind;  // save which method is required
        // The handler is not called here; it is only passed along with the clicked view.
        this.handler = handler;  // save the action to pass to the method
    }

    /**
     * Action passed, together with the clicked view, to the method chosen by {@link #kind}.
     */
    public final Function0<?> handler;

    /**
     * Identifies which method is to be called by {@link #onClick}. This field is initialized during
     * construction of the object.
     */
    public final int kind;

    /**
     * The view passed in is the one Android reports as clicked; it is forwarded to the target
     * method as is.
     */
    @Override public final void onClick(View clickedButton) {
        // Select which method should be called by this onClick method.
        switch (kind) {
            case  0: MainActivity.runClickAction(        handler, clickedButton);  break;
            default: MainActivity.runStatusButton(       handler, clickedButton);  break;
        }
    }
}
