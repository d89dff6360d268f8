// Stand-in for AndroidX AppCompat's AppCompatActivity: a framework Activity whose
// registerForActivityResult hands on to startActivityForResult and onActivityResult.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

public class AppCompatActivity extends Activity {
    /** Request codes start here; each registration takes the next one. */
    private static final int FIRST_CODE = 0x5100;
    private final List<ActivityResultCallback<ActivityResult>> callbacks = new ArrayList<>();

    /**
     * Registration is accepted at any lifecycle state here, unlike AndroidX, which throws
     * IllegalStateException once the activity is started.
     */
    public final ActivityResultLauncher<Intent> registerForActivityResult(
            ActivityResultContracts.StartActivityForResult contract,
            ActivityResultCallback<ActivityResult> callback) {
        int code = FIRST_CODE + callbacks.size();
        callbacks.add(callback);
        return intent -> startActivityForResult(intent, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int at = requestCode - FIRST_CODE;
        if (at >= 0 && at < callbacks.size()) {
            callbacks.get(at).onActivityResult(new ActivityResult(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
