/*
 * Loads trails in two chained asynchronous steps: a temporary key is fetched through the
 * credentials use case, and its success callback hands that key to the trails use case. Both use
 * cases report back through callbacks implemented here. Trails arrive in pages, and each page is
 * forwarded to the view as markers. A completion callback then shows a point count, centres the
 * map and hides the spinner. A failure in either step goes to renderException, which maps known
 * exception types to messages and hides the spinner, so showLoading from loadTrails is matched on
 * every reported outcome. Theme choice and location lookup are separate one-shot requests.
 */
package com.selrebex.rocketdemo.presentation.trails;

import android.location.Location;

import com.selrebex.rocketdemo.data.credentials.CredentialsApiRemoteRepository;
import com.selrebex.rocketdemo.domain.LocationProvider;
import com.selrebex.rocketdemo.domain.credentials.GetCredentialsUseCase;
import com.selrebex.rocketdemo.domain.credentials.models.TemporaryKey;
import com.selrebex.rocketdemo.domain.exceptions.InvalidCredentialsException;
import com.selrebex.rocketdemo.domain.exceptions.ServerConnectionException;
import com.selrebex.rocketdemo.domain.helpers.DayNightHelper;
import com.selrebex.rocketdemo.domain.trails.GetTrailsUseCase;
import com.selrebex.rocketdemo.domain.trails.models.Coordinate;

import java.util.List;
import java.util.Locale;

public class ShowTrailsPresenter implements
        ShowTrailsContract.Presenter,
        GetTrailsUseCase.Callback,
        GetCredentialsUseCase.Callback {

    private ShowTrailsContract.View view;
    private GetTrailsUseCase getTrailsUseCase;
    private GetCredentialsUseCase getCredentialsUseCase;
    private DayNightHelper dayNightHelper;
    private LocationProvider locationProvider;

    public ShowTrailsPresenter(ShowTrailsContract.View view,
                               GetTrailsUseCase getTrailsUseCase,
                               GetCredentialsUseCase getCredentialsUseCase,
                               DayNightHelper dayNightHelper,
                               LocationProvider locationProvider) {
        this.view = view;
        this.getTrailsUseCase = getTrailsUseCase;
        this.getCredentialsUseCase = getCredentialsUseCase;
        this.dayNightHelper = dayNightHelper;
        this.locationProvider = locationProvider;
    }

    @Override
    public void loadTrails() {
        view.showLoading();
        // Passes itself as the callback, so loading continues in onCredentialsRetrieved or ends in
        // onErrorRetrievingCredentials.
        getCredentialsUseCase.execute(this);
    }

    @Override
    public void pickBestMapTheme() {
        if (dayNightHelper.isDaytime()) {
            view.setDawnTheme();
        } else {
            view.setDuskTheme();
        }
    }

    @Override
    public void requestMyLocation() {
        locationProvider.getCurrentLocation(new LocationProvider.Callback() {
            @Override
            public void onLocationRetrieved(Location location) {
                // Converts the platform Location into the domain Coordinate so the view never
                // handles android.location types.
                Coordinate coordinate = new Coordinate(location.getLatitude(), location.getLongitude());
                view.onMyLocationRequested(coordinate);
            }
        });
    }

    @Override
    public void onTrailsPageLoaded(List<Coordinate> trails) {
        view.onMarkersLoaded(trails);
    }

    @Override
    public void onTrailsLoadingCompleted(int totalPoints, Coordinate center) {
        // For example, 42 points gives "Found 42 points to show". Locale.US keeps the digit
        // formatting fixed whatever the device locale is.
        view.showTrailsStatus(String.format(Locale.US, "Found %d points to show", totalPoints));
        view.centerMap(center);
        view.hideLoading();
    }

    @Override
    public void onErrorLoadingTrails(Throwable e) {
        renderException(e);
    }

    @Override
    public void onCredentialsRetrieved(TemporaryKey tempKey) {
        // The key obtained by the first step is the input to the second step; onTrailsPageLoaded,
        // onTrailsLoadingCompleted or onErrorLoadingTrails follow.
        getTrailsUseCase.execute(tempKey, this);
    }

    @Override
    public void onErrorRetrievingCredentials(Throwable e) {
        renderException(e);
    }

    /**
     * Shared by both failure callbacks. An exception of any type not matched below shows no
     * message, but the spinner is still hidden.
     */
    private void renderException(Throwable e) {

        if (e instanceof InvalidCredentialsException) {
            view.onErrorLoadingTrails("Credentials not registered :(");
        }
        else if (e instanceof ServerConnectionException) {
            view.onErrorLoadingTrails("Error connecting to server :(");
        }
        else if (e instanceof CredentialsApiRemoteRepository.NullTemporaryKeyException) {
            view.onErrorLoadingTrails("Server is confused, contact us!");
        }

        view.hideLoading();
    }
}
