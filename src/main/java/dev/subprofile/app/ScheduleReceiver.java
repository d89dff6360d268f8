/*
 * For a profile owner, this receiver freezes all after dropping temporary thaws, thaws all, or
 * recomputes the refreeze alarm. Any other action, including a null one, only reschedules.
 */
package dev.subprofile.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ProfileSetup.INSTANCE.isProfileOwner(context)) {
            return;
        }
        switch (intent.getAction() != null ? intent.getAction() : "") {
            case Schedule.ACT_FREEZE:
                // Clearing the temporary deadlines first also cancels the pending refreeze alarm
                // before everything is frozen.
                TempThaw.INSTANCE.forgetAll(context);
                ProfileOps.INSTANCE.setAllFrozen(context, true);
                break;
            case Schedule.ACT_THAW:
                ProfileOps.INSTANCE.setAllFrozen(context, false);
                break;
            case TempThaw.ACT_REFREEZE:
                // 再凍結アラームでは日時スケジュールを登録し直さない
                TempThaw.INSTANCE.apply(context);
                return;
        }
        // Re-arms the daily alarms after a freeze, a thaw or an unrecognized action, because each
        // alarm fires only once.
        Schedule.INSTANCE.apply(context);
    }
}
