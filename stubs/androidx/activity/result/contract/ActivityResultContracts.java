// Stand-in for AndroidX Activity's ActivityResultContracts: only StartActivityForResult, which
// AppCompatActivity's stand-in carries out with startActivityForResult.
package androidx.activity.result.contract;

public final class ActivityResultContracts {
    private ActivityResultContracts() {}

    public static final class StartActivityForResult {
    }
}
