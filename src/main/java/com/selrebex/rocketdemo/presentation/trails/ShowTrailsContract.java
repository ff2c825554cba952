/*
 * Defines the two-way contract for the trails map screen: the presenter's three requests (trails,
 * map theme, current location) and the view callbacks it uses to deliver markers, errors, camera
 * moves, status text, loading state and theme.
 */
package com.selrebex.rocketdemo.presentation.trails;

import com.selrebex.rocketdemo.domain.trails.models.Coordinate;

import java.util.List;

public interface ShowTrailsContract {

    interface View {

        void onMarkersLoaded(List<Coordinate> trails);

        void onErrorLoadingTrails(String message);

        void centerMap(Coordinate coordinate);

        void onMyLocationRequested(Coordinate location);

        void showTrailsStatus(String status);

        void showLoading();

        void hideLoading();

        void setDawnTheme();

        void setDuskTheme();
    }

    interface Presenter {

        void loadTrails();

        void pickBestMapTheme();

        void requestMyLocation();

    }
}
