// Stand-in for AndroidX Activity's ActivityResultLauncher: starts the activity whose result the
// registered callback receives.
package androidx.activity.result;

public interface ActivityResultLauncher<I> {
    void launch(I input);
}
