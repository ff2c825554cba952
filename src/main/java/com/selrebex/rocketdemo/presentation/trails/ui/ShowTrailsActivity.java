/*
 * Hosts the trails map screen and acts as its view. onCreate inflates the layout, wires the
 * location button and toolbar, and builds the repositories, use cases and presenter by hand. It
 * then requests the map asynchronously. Only when onMapReady fires does it create the marker
 * cluster manager and ask the presenter for the theme and the trails. This order means the view
 * methods that touch mMap or markersCluster are reached after the map exists. Each page of
 * coordinates is added to the cluster manager and reclustered, and the camera methods animate to a
 * given point at a fixed zoom.
 */
package com.selrebex.rocketdemo.presentation.trails.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.selrebex.rocketdemo.R;
import com.selrebex.rocketdemo.data.AndroidAppMetadataRepository;
import com.selrebex.rocketdemo.data.FusedLocationProvider;
import com.selrebex.rocketdemo.data.ThreadExecutor;
import com.selrebex.rocketdemo.data.credentials.CredentialsApiRemoteRepository;
import com.selrebex.rocketdemo.data.credentials.CredentialsStorageImpl;
import com.selrebex.rocketdemo.data.trails.TrailsApiRemoteRepository;
import com.selrebex.rocketdemo.domain.credentials.GetCredentialsUseCaseImpl;
import com.selrebex.rocketdemo.domain.helpers.DayNightHelperImpl;
import com.selrebex.rocketdemo.domain.trails.GetTrailsUseCaseImpl;
import com.selrebex.rocketdemo.domain.trails.models.Coordinate;
import com.selrebex.rocketdemo.presentation.trails.ShowTrailsContract;
import com.selrebex.rocketdemo.presentation.trails.ShowTrailsPresenter;

import java.util.List;

public class ShowTrailsActivity extends AppCompatActivity
        implements OnMapReadyCallback,
        ShowTrailsContract.View {

    private ShowTrailsContract.Presenter presenter;
    private GoogleMap mMap;
    private ClusterManager<Coordinate> markersCluster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_trails);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // The listener reads presenter when it is clicked, not when it is created, so it sees the
        // instance assigned at the end of onCreate.
        FloatingActionButton btnMyLocation = (FloatingActionButton) findViewById(R.id.btnLocation);
        btnMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.requestMyLocation();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar installed on the line above; only the title is
        // hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // onMapReady is delivered later through the callback and calls the presenter that is
        // assigned further down.
        mapFragment.getMapAsync(this);

        // One executor instance is passed to both use cases.
        ThreadExecutor executor = new ThreadExecutor();

        TrailsApiRemoteRepository trailsRepo = new TrailsApiRemoteRepository();
        // The same storage instance is given to both the trails and the credentials use cases.
        CredentialsStorageImpl credentialsStorage = new CredentialsStorageImpl(this);
        GetTrailsUseCaseImpl getTrailsUseCase = new GetTrailsUseCaseImpl(executor, trailsRepo, credentialsStorage);

        CredentialsApiRemoteRepository credentialsApiRepository = new CredentialsApiRemoteRepository();
        AndroidAppMetadataRepository appMetadataRepository = new AndroidAppMetadataRepository(getApplicationContext());
        GetCredentialsUseCaseImpl getCredentialsUseCase = new GetCredentialsUseCaseImpl(executor, credentialsApiRepository, credentialsStorage, appMetadataRepository);
        DayNightHelperImpl dayNightHelper = new DayNightHelperImpl();
        FusedLocationProvider locationProvider = new FusedLocationProvider(this);

        // The activity passes itself as the view, so the presenter's callbacks land in the methods
        // below.
        presenter = new ShowTrailsPresenter(this, getTrailsUseCase, getCredentialsUseCase, dayNightHelper, locationProvider);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Sets up marker clustering, applies the map theme and starts loading the trails.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.mMap = googleMap;
        // The cluster manager exists only from this point, so onMarkersLoaded depends on
        // loadTrails being started after it, as done below.
        markersCluster = new ClusterManager<>(this, mMap);
        // Individual trail points are drawn with a blue open-circle icon, and clusters are drawn
        // red whatever their size.
        markersCluster.setRenderer(new DefaultClusterRenderer<Coordinate>(this, mMap, markersCluster) {
            @Override
            protected void onBeforeClusterItemRendered(Coordinate item, MarkerOptions markerOptions) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_circle_blue_open));
            }

            @Override
            protected int getColor(int clusterSize) {
                return getResources().getColor(R.color.red);
            }
        });

        // Camera-idle events let the cluster manager regroup markers after each pan or zoom.
        mMap.setOnCameraIdleListener(markersCluster);
        mMap.setOnMarkerClickListener(markersCluster);
        // This listener replaces the one set on the previous line. Returning true consumes every
        // marker click, which suppresses the default info window and camera move.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        // The theme is applied before loading starts, and both calls need mMap to be set, which is
        // why they run here rather than in onCreate.
        presenter.pickBestMapTheme();
        presenter.loadTrails();
    }

    @Override
    public void onMarkersLoaded(List<Coordinate> trails) {
        // Items from one page are all added first, and then cluster() re-renders once for that
        // page rather than once per point.
        for (Coordinate coord: trails) {
            markersCluster.addItem(coord);
        }
        markersCluster.cluster();
    }

    @Override
    public void onErrorLoadingTrails(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void centerMap(Coordinate coordinate) {
        // Zoom 15 is used for the trails centre, while the user's location uses 14, a slightly
        // wider view.
        CameraUpdate center =
                CameraUpdateFactory.newLatLngZoom(new LatLng(coordinate.getPosition().latitude,
                        coordinate.getPosition().longitude), 15);
        mMap.animateCamera(center);

    }

    @Override
    public void onMyLocationRequested(Coordinate location) {
        CameraUpdate center =
                CameraUpdateFactory.newLatLngZoom(new LatLng(location.getPosition().latitude,
                        location.getPosition().longitude), 14);
        mMap.animateCamera(center);
    }

    @Override
    public void showTrailsStatus(String status) {
        Toast.makeText(this, status, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showLoading() {
        // The view is looked up again on each call rather than being cached in a field.
        ProgressBar pb = (ProgressBar) this.findViewById(R.id.pb_loadingMap);
        pb.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        ProgressBar pb = (ProgressBar) this.findViewById(R.id.pb_loadingMap);
        pb.setVisibility(View.GONE);
    }

    @Override
    public void setDawnTheme() {
        // Both themes are map style definitions loaded from raw resources; pickBestMapTheme
        // chooses between them by time of day.
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.dawn));
    }

    @Override
    public void setDuskTheme() {
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.theme_dusk));
    }
}
