/*
 * Holds the arguments for one deferred call, either starting an install in InstallActivity or
 * applying a group's frozen state in MainActivity, and makes that call when run. The constructor
 * used fixes kind, and kind decides how the shared Object slots are cast.
 */
package dev.subprofile.app;

import java.util.ArrayList;

public final class DeferredRunnable implements Runnable {
    public final int kind;
    public final Object owner;  // InstallActivity／ArrayList
    public final Object label;  // String／MainActivity
    public final Object items;  // String[]／IProfileService
    public final boolean flag;
    public final String packageName;

    /**
     * groupName is stored in packageName and sessionId in label, and run() passes them on in that
     * order.
     */
    public DeferredRunnable(InstallActivity owner, String groupName, String sessionId, String[] stepLabels, boolean stayAfter) {
        kind = 0; this.owner = owner; this.packageName = groupName; this.label = sessionId; this.items = stepLabels; this.flag = stayAfter;
    }

    /**
     * With kind 1, owner holds the target list, label the activity and items the service.
     */
    public DeferredRunnable(ArrayList targets, MainActivity act, IProfileService proxy, boolean allOn, String groupName) {
        kind = 1; this.owner = targets; this.label = act; this.items = proxy; this.flag = allOn; this.packageName = groupName;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 ->
                InstallActivity.startInstall((InstallActivity) owner, packageName, (String) label, (String[]) items, flag);
            default ->
                MainActivity.applyGroupFrozen((ArrayList) owner, (MainActivity) label, (IProfileService) items, flag, packageName);
        }
    }
}
