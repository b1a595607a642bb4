/*
 * Wraps the Play services Credentials API to save, fill and delete a saved password login. Each
 * new helper puts itself in the static Instance. This lets the static onActivityResult hand a
 * credential, chosen in a resolution screen started with request code 331, to the live helper.
 * loadAccount stores the two fields to fill. requestDeleteCredentials sets isDeleteAction, so the
 * next credential read is deleted instead of shown. close clears Instance, and deleteCredential
 * calls it after a successful delete.
 */
package com.brivitor.trmpclient;

import android.app.Activity;
import android.content.IntentSender;
import android.widget.EditText;

import com.brivitor.trmpclient.utils.MyLog;
import com.brivitor.trmpclient.utils.MyToast;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;

public class GoogleCredentialsHelper {

    private Activity activity;
    private CredentialsClient credentialsClient;

    /**
     * Most recently constructed helper, reachable from the static onActivityResult. It is null
     * before any construction and after close.
     */
    private static GoogleCredentialsHelper Instance;

    public GoogleCredentialsHelper(Activity activity) {
        this.activity = activity;
        this.credentialsClient = Credentials.getClient(activity);

        Instance = this;
    }

    /**
     * A credential arriving when no helper is live is ignored.
     */
    public static void onActivityResult(Credential credential) {
        if (Instance != null) {
            Instance.readCredential(credential);
        }
    }

    /**
     * Saves a password credential keyed by the login. When saving needs the user's confirmation, a
     * resolution screen starts with request code 330; its result is not routed back here.
     */
    public void saveAccount(String login, String password) {

        Credential credential = new Credential.Builder(login).setPassword(password).build();

        // The complete listener runs on success and failure alike, so "saved" is logged in both
        // cases.
        credentialsClient.save(credential).addOnCompleteListener(task -> {
            MyLog.log("saved");
            Exception exception = task.getException();

            if (exception instanceof ResolvableApiException) {
                ResolvableApiException resolvableApiException = (ResolvableApiException) exception;

                try {
                    resolvableApiException.startResolutionForResult(activity, 330);

                } catch (Exception ex) {
                    MyLog.log("Could not resolve the credential request");
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                MyLog.log("onFailure save credentials");
            }
        });

    }

    public void close() {
        Instance = null;
    }

    private boolean isCancelled = false;

    /**
     * readCredential writes into these fields, so loadAccount must have run before a credential is
     * read for display.
     */
    EditText edtLogin, edtPassword;
    public void loadAccount(EditText edtLogin, EditText edtPassword) {
        this.edtLogin = edtLogin;
        this.edtPassword = edtPassword;

        CredentialRequest credentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build();

        credentialsClient.request(credentialRequest)
                .addOnCompleteListener(task -> {
                    // Only a credential with no account type is put into the fields. A credential
                    // with the Google provider type is skipped.
                    if (task.isSuccessful()) {
                        CredentialRequestResponse response = task.getResult();
                        Credential credential = response.getCredential();
                        String accountType = credential.getAccountType();
                        if (accountType == null) {
                            readCredential(credential);
                        } else if (accountType.equals(IdentityProviders.GOOGLE)) {
                            // Google accounts are not handled here
                        }
                        return;
                    }

                    // When the request needs the user to pick or confirm an account, the picker
                    // starts with request code 331. The chosen credential returns through
                    // onActivityResult and then readCredential.
                    Exception exception = task.getException();
                    if (exception instanceof ResolvableApiException) {
                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        try {
                            resolvable.startResolutionForResult(activity, 331);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private boolean isDeleteAction = false;

    /**
     * Runs the same request as loadAccount with delete mode on. A credential returned directly or
     * through the picker is deleted, and the flag stays set until deleteCredential runs.
     */
    public void requestDeleteCredentials() {
        isDeleteAction = true;
        CredentialRequest credentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build();

        credentialsClient.request(credentialRequest)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        CredentialRequestResponse response = task.getResult();
                        Credential credential = response.getCredential();
                        if (credential.getAccountType() == null) {
                            deleteCredential(credential);
                        }
                        return;
                    }

                    Exception exception = task.getException();
                    if (exception instanceof ResolvableApiException) {
                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        try {
                            resolvable.startResolutionForResult(activity, 331);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The flag is cleared first so later reads fill fields again. A successful delete shows a
     * toast and closes the helper, so later activity results are ignored.
     */
    private void deleteCredential(Credential credential) {
        isDeleteAction = false;
        credentialsClient.delete(credential).addOnCompleteListener(
                task -> {
                    if (task.isSuccessful()) {
                        MyToast.showLong(activity, "Автозаполнение для " + credential.getId() + " удалено");
                        close();
                    }
                }
        );
    }

    private void readCredential(Credential credential) {

        // Delete mode takes precedence: the credential is deleted and the fields are left
        // untouched.
        if (isDeleteAction) {
            deleteCredential(credential);
            return;
        }

        String username = credential.getId();
        String password = credential.getPassword();

        if (isCancelled)
            return;

        edtLogin.setText(username);
        edtPassword.setText(password);
    }

}
