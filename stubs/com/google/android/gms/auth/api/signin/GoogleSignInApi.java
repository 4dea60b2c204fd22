// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInApi): the GoogleApiClient
// form of GoogleSignIn/GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class GoogleSignInApi {
    private GoogleSignInClient client(GoogleApiClient apiClient) {
        return new GoogleSignInClient((GoogleSignInOptions) apiClient.getOptions(Auth.GOOGLE_SIGN_IN_API));
    }

    public Intent getSignInIntent(GoogleApiClient apiClient) {
        return client(apiClient).getSignInIntent();
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (task.isSuccessful())
            return new GoogleSignInResult(task.getResult(), Status.RESULT_SUCCESS);
        return new GoogleSignInResult(null, new Status(((ApiException) task.getException()).getStatusCode(), "sign-in failed"));
    }

    public PendingResult<Status> signOut(GoogleApiClient apiClient) {
        client(apiClient).signOut();
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }
}
