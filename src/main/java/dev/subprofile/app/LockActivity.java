package dev.subprofile.app;

import android.os.Bundle;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.Executor;

/** Asks for biometric or device-credential authentication before unlocking the app. */
public final class LockActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        // Only success unlocks, so the button is the way to retry after the prompt is dismissed or
        // fails.
        findViewById(R.id.unlock).setOnClickListener(v -> ask());
        // The prompt appears as soon as the screen is created, without waiting for a tap.
        ask();
    }

    private void ask() {
        if (!AppLock.available(this)) {
            // No usable authenticator: unlock instead of stranding the
            // user behind a lock with no key.
            AppLock.INSTANCE.setLocked(false);
            finish();
            return;
        }
        Executor main = getMainExecutor();
        // Only success is handled; errors and failed attempts leave the lock set and this screen
        // open.
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                AppLock.INSTANCE.setLocked(false);
                finish();
            }
        };
        BiometricPrompt prompt = new BiometricPrompt(this, main, callback);
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("クローンくんを開く")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
        prompt.authenticate(info);
    }

    @Override
    public void onBackPressed() {
        // Leaving the lock closes the whole task instead of revealing the app.
        finishAffinity();
    }
}
