// Stand-in for AndroidX Biometric's BiometricPrompt: hands on to the framework's
// android.hardware.biometrics.BiometricPrompt and reports success to the callback.
package androidx.biometric;

import android.app.Activity;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public final class BiometricPrompt {
    private final Activity activity;
    private final Executor executor;
    private final AuthenticationCallback callback;

    public BiometricPrompt(Activity activity, Executor executor, AuthenticationCallback callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public void authenticate(PromptInfo info) {
        new android.hardware.biometrics.BiometricPrompt.Builder(activity)
                .setTitle(info.title)
                .setAllowedAuthenticators(info.authenticators)
                .build()
                .authenticate(new CancellationSignal(), executor,
                        new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(
                                    android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                                callback.onAuthenticationSucceeded(new AuthenticationResult());
                            }
                        });
    }

    public static final class AuthenticationResult {
    }

    /**
     * Only success is passed on; AndroidX also calls onAuthenticationError and
     * onAuthenticationFailed, which this stub never does.
     */
    public abstract static class AuthenticationCallback {
        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }
    }

    public static final class PromptInfo {
        private final CharSequence title;
        private final int authenticators;

        private PromptInfo(CharSequence title, int authenticators) {
            this.title = title;
            this.authenticators = authenticators;
        }

        public static final class Builder {
            private CharSequence title;
            private int authenticators;

            public Builder setTitle(CharSequence title) {
                this.title = title;
                return this;
            }

            public Builder setAllowedAuthenticators(int authenticators) {
                this.authenticators = authenticators;
                return this;
            }

            /**
             * No checks here, unlike AndroidX, which throws IllegalArgumentException for an empty
             * title or missing negative button text.
             */
            public PromptInfo build() {
                return new PromptInfo(title, authenticators);
            }
        }
    }
}
