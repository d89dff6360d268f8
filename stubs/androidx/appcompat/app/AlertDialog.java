// Stand-in for AndroidX AppCompat's AlertDialog: holds the framework AlertDialog that
// MaterialAlertDialogBuilder's stand-in showed.
package androidx.appcompat.app;

public class AlertDialog {
    private final android.app.AlertDialog dialog;

    public AlertDialog(android.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void setMessage(CharSequence message) {
        dialog.setMessage(message);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
