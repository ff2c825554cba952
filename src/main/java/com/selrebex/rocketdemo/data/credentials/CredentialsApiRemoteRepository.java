/*
 * Logs in to the backend with HTTP Basic credentials and returns a temporary key through the
 * caller's callback. getCredentials builds the Basic header and issues an asynchronous GET via
 * Retrofit. It maps the outcomes to the callback: a key on success, or an error for an empty body,
 * a rejected request or a connection failure.
 */
package com.selrebex.rocketdemo.data.credentials;

import android.util.Base64;

import com.selrebex.rocketdemo.data.BackendSettings;
import com.selrebex.rocketdemo.domain.credentials.CredentialsApiRepository;
import com.selrebex.rocketdemo.domain.credentials.models.TemporaryKey;
import com.selrebex.rocketdemo.domain.exceptions.InvalidCredentialsException;
import com.selrebex.rocketdemo.domain.exceptions.ServerConnectionException;

import java.io.UnsupportedEncodingException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;

public class CredentialsApiRemoteRepository implements CredentialsApiRepository {

    @Override
    public void getCredentials(String username, String password, final Callback callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BackendSettings.baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        final String auth = encodeAuthAsAuthorizationHeader(username, password);
        retrofit.create(CredentialsApi.class)
                .getTemporaryKey(auth)
                .enqueue(new retrofit2.Callback<TemporaryKey>() {
                    @Override
                    public void onResponse(Call<TemporaryKey> call, Response<TemporaryKey> response) {
                        if (response.isSuccessful()) {
                            TemporaryKey key = response.body();
                            if (key == null) {
                                // A 2xx response with no parsable body is reported as an error,
                                // not passed on as a null key.
                                callback.onError(new NullTemporaryKeyException(response.message()));
                            } else {
                                callback.onSuccess(key);
                            }
                        } else {
                            // Any non-2xx status is reported as invalid credentials, carrying the
                            // HTTP status message.
                            callback.onError(new InvalidCredentialsException(response.message()));
                        }
                    }

                    @Override
                    public void onFailure(Call<TemporaryKey> call, Throwable t) {
                        // Called when no HTTP response was obtained, such as on a network or
                        // conversion failure.
                        callback.onError(new ServerConnectionException(t.getMessage()));
                    }
                });
    }

    /**
     * Builds "Basic " plus the Base64 of "username:password", so "a" and "b" give "Basic YTpi".
     * NO_WRAP keeps the value on one line, as a header value must be. If the encoding exception is
     * thrown, the result stays empty.
     */
    private String encodeAuthAsAuthorizationHeader(String username, String password) {
        String result = "";
        String plainAuth = String.format("%s:%s", username, password);
        try {
            result = String.format("Basic %s", Base64.encodeToString(plainAuth.getBytes("UTF-8"), Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    public class NullTemporaryKeyException extends Exception {

        public NullTemporaryKeyException(String message) {
            super(message);
        }
    }

    interface CredentialsApi {
        @GET("v2/session/login")
        Call<TemporaryKey> getTemporaryKey(@Header("Authorization") String credentials);
    }
}
