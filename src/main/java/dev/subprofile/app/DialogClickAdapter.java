package dev.subprofile.app;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.widget.EditText;

import kotlin.jvm.functions.Function1;

import java.util.List;

public final class DialogClickAdapter implements DialogInterface.OnClickListener {
    /**
     * kind decides the casts, so owner and payload must match it. 0 takes CloneActivity and
     * ApplicationInfo; 1 takes EditText and MainActivity; 2 takes Function1 and List; 3 takes
     * MainActivity and AppEntry; any other value takes RelinkActivity and String.
     */
    public final int kind;
    public final Object owner;   // CloneActivity／EditText／Function1／MainActivity／RelinkActivity
    public final Object payload; // ApplicationInfo／MainActivity／List／AppEntry／String
    public DialogClickAdapter(Object owner, Object payload, int kind) { this.kind = kind; this.owner = owner; this.payload = payload; }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0 -> CloneActivity.confirmInstall((CloneActivity) owner, (ApplicationInfo) payload, dialog, which);
            case 1 -> MainActivity.onNewGroupNamed((EditText) owner, (MainActivity) payload, dialog, which);
            case 2 -> MainActivity.selectPickedApp((Function1) owner, (List) payload, dialog, which);
            case 3 -> MainActivity.uninstallClone((MainActivity) owner, (AppEntry) payload, dialog, which);
            default -> RelinkActivity.onRelinkAccepted((RelinkActivity) owner, (String) payload, dialog, which);
        }
    }
}
