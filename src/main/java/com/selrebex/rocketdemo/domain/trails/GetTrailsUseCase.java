/*
 * A Runnable use case that loads trails page by page with a TemporaryKey. It reports each page's
 * coordinates, then the total count and a center coordinate, or an error.
 */
package com.selrebex.rocketdemo.domain.trails;

import com.selrebex.rocketdemo.domain.credentials.models.TemporaryKey;
import com.selrebex.rocketdemo.domain.trails.models.Coordinate;

import java.util.List;

public interface GetTrailsUseCase extends Runnable {

    interface Callback {

        void onTrailsPageLoaded(List<Coordinate> coordinates);

        void onTrailsLoadingCompleted(int numberOfTrailsLoaded, Coordinate centerCoordinate);

        void onErrorLoadingTrails(Throwable error);
    }

    void execute(TemporaryKey temporaryKey, Callback callback);
}
