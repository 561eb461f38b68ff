/*
 * Shows a single location on a 2D AMap map. The latitude and longitude arrive as intent extras and
 * a marker is placed there. Once the map has loaded, the camera jumps to that point at zoom 18.
 * The activity forwards its lifecycle and saved-state calls to the MapView, and the left toolbar
 * button closes it.
 */
package com.eltevel.wechat.ui.apps.sign;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.eltevel.common.BindView;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;

/**
 * 签到地图回显Activity
 */
public class SignInDetailActivity extends BaseActivity implements AMap.OnMapLoadedListener {
    @BindView(id = R.id.toolbar_left, click = true)
    private TextView commHeadBackBtn = null;
    @BindView(id = R.id.toolbar_right)
    private TextView connHeadOkBtn;
    @BindView(id = R.id.toolbar_title)
    private TextView connHeadTitle;
    private MapView mapView;
    private AMap aMap;
    /**
     * These stay 0 only until onCreate reads the extras; onMapLoaded reads these fields, not the
     * marker, to centre the camera.
     */
    private double latitude = 0;
    private double longitude = 0;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_signin_detail);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Bundle.getDouble returns 0 for a missing key, so an absent extra puts the point at 0,0.
        latitude = getIntent().getExtras().getDouble("latitude");
        longitude = getIntent().getExtras().getDouble("longitude");
        mapView = (MapView) findViewById(R.id.map);
        // The MapView must receive onCreate with the saved state before getMap is used in
        // addMarker.
        mapView.onCreate(savedInstanceState);
        initCommonHeadViews();
        addMarker(latitude, longitude);
    }

    /**
     * 初始化公共头部的文字
     */
    private void initCommonHeadViews() {
        commHeadBackBtn.setText(getString(R.string.back));
        connHeadTitle.setText("地图");
    }

    /**
     * 向地图添加Marker
     *
     * @param lat 标记点纬度
     * @param lng 标记点经度
     */
    private void addMarker(double lat, double lng) {
        // The null check makes fetching the map, registering the listener and adding the marker
        // happen only once.
        if (aMap == null) {
            aMap = mapView.getMap();
            // onMapLoaded uses the aMap field set just above to move the camera.
            aMap.setOnMapLoadedListener(this);
            aMap.addMarker(new MarkerOptions().position(new LatLng(lat,
                    lng)).icon(BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(getResources(),
                            R.drawable.positioning_icon_big))).draggable(true));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_left:
                finish();
                break;
        }
        // The super call runs after the local switch, so the base class still receives the back
        // click after finish.
        super.onClick(view);
    }

    /**
     * This override and the ones below pass each lifecycle event on to the MapView so it can
     * pause, resume, release and save its state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onMapLoaded() {
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,
                longitude), 18));
    }
}
