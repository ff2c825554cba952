/*
 * Fetches a page of trails from the backend for a temporary key and hands the parsed result to the
 * caller's callback. getTrails builds a Retrofit client and sends an asynchronous GET with the
 * key's id and advertising id as query parameters. It maps a successful response, an HTTP error or
 * a connection failure to the callback.
 */
package com.selrebex.rocketdemo.data.trails;

import com.selrebex.rocketdemo.data.BackendSettings;
import com.selrebex.rocketdemo.domain.credentials.models.TemporaryKey;
import com.selrebex.rocketdemo.domain.exceptions.InvalidCredentialsException;
import com.selrebex.rocketdemo.domain.exceptions.ServerConnectionException;
import com.selrebex.rocketdemo.domain.trails.TrailsApiRepository;
import com.selrebex.rocketdemo.domain.trails.models.Trails;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class TrailsApiRemoteRepository implements TrailsApiRepository {

    @Override
    public void getTrails(TemporaryKey temporaryKey, int start, int limit, final Callback callback) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BackendSettings.baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // The key id goes out as api_key and the advertising id as device_ifa. start becomes
        // offset, so start 20 with limit 10 sends offset=20&limit=10.
        retrofit.create(TrailsApi.class)
                .getTrails(
                        temporaryKey.getId(),
                        temporaryKey.getAdvertisingId(),
                        "1409617685512",
                        start,
                        limit,
                        FIELDSET)
                .enqueue(new retrofit2.Callback<Trails>() {
                    @Override
                    public void onResponse(Call<Trails> call, Response<Trails> response) {
                        if (response.isSuccessful()) {
                            // The body is passed through as is, so it can be null even on a
                            // successful response.
                            callback.onSuccess(response.body());
                        } else {
                            // Any non-2xx status is reported as invalid credentials, with the HTTP
                            // status message.
                            callback.onError(new InvalidCredentialsException(response.message()));
                        }
                    }

                    @Override
                    public void onFailure(Call<Trails> call, Throwable t) {
                        callback.onError(new ServerConnectionException(t.getMessage()));
                    }
                });
    }

    /**
     * Sent as the fieldset query parameter on every request.
     */
    private static final String FIELDSET = "location";

    interface TrailsApi {
        @GET("v2/trail")
        Call<Trails> getTrails(@Query("api_key") String apiKey,
                               @Query("device_ifa") String deviceIfa,
                               @Query("bucket") String bucket,
                               @Query("offset") int offset,
                               @Query("limit") int limit,
                               @Query("fieldset") String fieldset
        );
    }
}
