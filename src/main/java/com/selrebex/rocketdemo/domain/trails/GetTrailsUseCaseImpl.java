/*
 * Loads trail coordinates page by page. execute saves the key and the callback and queues this
 * object on the Executor, and run starts getTrails at offset zero. Each successful page is turned
 * into coordinates and reported to the callback. The next page is then requested from the new
 * offset, until a page comes back empty or the offset reaches the upper bound. An error clears the
 * cached credentials and stops loading. centerCoordinate is kept across pages and sent with the
 * completion call.
 */
package com.selrebex.rocketdemo.domain.trails;

import android.support.annotation.NonNull;

import com.selrebex.rocketdemo.domain.Executor;
import com.selrebex.rocketdemo.domain.credentials.CredentialsStorage;
import com.selrebex.rocketdemo.domain.credentials.models.TemporaryKey;
import com.selrebex.rocketdemo.domain.trails.models.Coordinate;
import com.selrebex.rocketdemo.domain.trails.models.GeoData;
import com.selrebex.rocketdemo.domain.trails.models.TrailData;
import com.selrebex.rocketdemo.domain.trails.models.Trails;

import java.util.ArrayList;
import java.util.List;

public class GetTrailsUseCaseImpl implements GetTrailsUseCase {

    //Upper bound query limit
    private static final int UPPER_BOUND_QUERY_LIMIT = 1000;

    //Maximum results per page
    private static final int LIMIT = 100;

    private Executor executor;

    private TrailsApiRepository trailsApiRepository;

    private CredentialsStorage credentialsStorage;

    private Callback callback;

    private TemporaryKey temporaryKey;

    /**
     * Starts at 0,0 and is replaced by the first coordinate of each page that has one, so
     * completion reports the last such page's first point. Only the constructor resets it, so it
     * carries over between executions.
     */
    private Coordinate centerCoordinate;

    public GetTrailsUseCaseImpl(Executor executor,
                        TrailsApiRepository trailsApiRepository,
                        CredentialsStorage credentialsStorage) {

        this.executor = executor;
        this.trailsApiRepository = trailsApiRepository;
        this.credentialsStorage = credentialsStorage;
        this.centerCoordinate = new Coordinate(0,0);
    }

    @Override
    public void execute(TemporaryKey temporaryKey, Callback callback) {

        this.temporaryKey = temporaryKey;
        this.callback = callback;
        this.executor.execute(this);
    }

    @Override
    public void run() {

        getTrails(0);
    }

    /**
     * Asks for LIMIT results from offset. The next request is made only inside this page's
     * onSuccess, so pages are requested and reported in order.
     */
    private void getTrails(final int offset) {

        this.trailsApiRepository.getTrails(temporaryKey, offset, LIMIT, new TrailsApiRepository.Callback() {

            @Override
            public void onSuccess(Trails trails) {

                List<TrailData> allTrailDataList = trails.getTrailDataList();

                // The limit is checked against the offset this page was requested with, and a page
                // that hits it is dropped rather than reported. For example, with full pages of
                // 100, ten pages (offsets 0 to 900) are reported, and the page at offset 1000 ends
                // the loading with a count of 1000.
                if (!hasTrailsData(allTrailDataList) || upperQueryLimitReached(offset)) {

                    // offset is the number of trail entries received so far, including entries
                    // without coordinates, so it can exceed the number of coordinates reported.
                    callback.onTrailsLoadingCompleted(offset, centerCoordinate);

                    return;
                }

                // The offset advances by the number of entries actually returned, so a short page
                // of 40 moves it from 100 to 140.
                final int nextOffset = offset + allTrailDataList.size();

                List<Coordinate> allCoordinatePoints = getCoordinatePoints(allTrailDataList);

                // Update the view with our progress.
                callback.onTrailsPageLoaded(allCoordinatePoints);

                //centers the map on one coordinate point
                if (!allCoordinatePoints.isEmpty()) {
                    centerCoordinate = allCoordinatePoints.get(0);
                }

                // Recursive call to get the next page of data
                getTrails(nextOffset);

            }

            @Override
            public void onError(Throwable error) {

                // Clearing the cache makes the next credentials lookup fetch a new key instead of
                // reusing this one.
                credentialsStorage.clearCache();

                // Something bad happened. Let the caller know.
                callback.onErrorLoadingTrails(error);
            }
        });

    }

    /**
     * Skips entries whose geo data or coordinate is null, so the list can be shorter than the page
     * or empty. An empty list is still reported as a page.
     */
    @NonNull
    private List<Coordinate> getCoordinatePoints(List<TrailData> allTrailDataList) {

        final List<Coordinate> allCoordinatePoints = new ArrayList<>();

        for (TrailData trailData : allTrailDataList) {

            final GeoData geoData = trailData.getGeoData();

            if (geoData == null) {
                continue;
            }

            final Coordinate coordinate = geoData.getCoordinate();

            if (coordinate == null) {
                continue;
            }

            allCoordinatePoints.add(coordinate);
        }

        return allCoordinatePoints;
    }

    /**
     * A null list, as when the response has no "data" key, counts as no data and ends the loading.
     */
    private boolean hasTrailsData(List<TrailData> trailDataList) {

        return !(trailDataList == null || trailDataList.isEmpty());
    }

    private boolean upperQueryLimitReached(int offset) {

        return offset >= UPPER_BOUND_QUERY_LIMIT;
    }
}
