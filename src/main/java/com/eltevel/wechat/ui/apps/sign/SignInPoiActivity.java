/*
 * Lets the user pick a nearby place to sign in at. The position and city arrive as intent extras.
 * The position is marked on the map and used as the centre of an asynchronous AMap POI search,
 * whose first page fills a list through SignInPoiAdapter. Tapping a row moves the adapter's
 * selection. The right toolbar button returns the selected place's title and coordinates as the
 * activity result and finishes. A spinner dialog covers the search from its start to its callback.
 */
package com.eltevel.wechat.ui.apps.sign;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;

import java.util.List;

/**
 * 签到位置选择Activity
 */
public class SignInPoiActivity extends BaseActivity implements PoiSearch.OnPoiSearchListener, AMap.OnMapLoadedListener {
    private MapView mapView;
    private AMap aMap;
    private PoiSearch poiSearch;
    private ListView listPoi;
    private double latitude = 0;
    private double longitude = 0;
    private String city = null;
    /**
     * Kept so onPoiSearched can ignore results that belong to any other query object.
     */
    private PoiSearch.Query query;
    private PoiResult poiResult;
    private ProgressDialog progDialog = null;
    /**
     * Stays 0; only the first page is ever requested.
     */
    private int currentPage = 0;
    private LatLonPoint lp = null;
    private SignInPoiAdapter signPoiAdapter;
    /**
     * Same list the adapter shows; onClick indexes into it with the adapter's selected position.
     */
    private List<PoiItem> poiItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        latitude = getIntent().getExtras().getDouble("latitude");
        longitude = getIntent().getExtras().getDouble("longitude");
        city = getIntent().getExtras().getString("city");
        setTitle("位置");
        setRightText(R.string.confirm);

        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        listPoi = (ListView) findViewById(R.id.lv_signIn_poi_list);
        addMarker(latitude, longitude);
        // Rows can only be tapped after a successful search has set the adapter, so signPoiAdapter
        // is non-null inside the listener below.
        searchPoi(latitude, longitude, city);
        listPoi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Redraws the list so the selected icon moves to the tapped row.
                signPoiAdapter.setSelectedPostion(position);
                signPoiAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * 向地图添加Marker
     *
     * @param lat 标记点纬度
     * @param lng 标记点经度
     */
    private void addMarker(double lat, double lng) {
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setOnMapLoadedListener(this);
            aMap.addMarker(new MarkerOptions().position(new LatLng(lat,
                    lng)).icon(BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(getResources(),
                            R.drawable.positioning_icon_big))).draggable(true));
        }
    }

    /**
     * 搜索地点
     */
    private void searchPoi(double latitude, double longitude, String city) {
        // The dialog is dismissed either on the constructor failure path here or in the search
        // callback.
        showProgressDialog();
        lp = new LatLonPoint(latitude, longitude);
        currentPage = 0;
        // An empty keyword with the 商务住宅 category searches by type only, limited to the given
        // city.
        query = new PoiSearch.Query("", "商务住宅", city);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(30);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页

        if (lp != null) {
            try {
                poiSearch = new PoiSearch(this, query);
            } catch (AMapException e) {
                e.printStackTrace();
                dissmissProgressDialog();
                return;
            }
            poiSearch.setOnPoiSearchListener(this);
            // Restricts results to a 2000 metre radius around the marked point.
            poiSearch.setBound(new PoiSearch.SearchBound(lp, 2000, true));// 设置周边搜索的中心点以及区域
            poiSearch.searchPOIAsyn();// 异步搜索
        }
    }

    @Override
    public void onMapLoaded() {
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,
                longitude), 18));
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        super.onResume();
    }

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

    private void showProgressDialog() {
        // One dialog is created lazily and reused, so repeated searches do not stack dialogs.
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在搜索中");
        progDialog.show();
    }

    private void dissmissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        dissmissProgressDialog();// 隐藏对话框
        // Only rCode 1000 counts as success; any other code is shown to the user, appended to the
        // generic error text.
        if (rCode == 1000) {
            if (poiResult != null && poiResult.getQuery() != null) {// 搜索poi的结果
                // A result for a different query is dropped with no message, leaving the list
                // unchanged.
                if (poiResult.getQuery().equals(query)) {// 是否是同一条
                    this.poiResult = poiResult;
                    poiItems = this.poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                    // A null or empty page shows the no-result toast and keeps any earlier
                    // adapter.
                    if (poiItems != null && poiItems.size() > 0) {
                        signPoiAdapter = new SignInPoiAdapter(SignInPoiActivity.this, poiItems);
                        listPoi.setAdapter(signPoiAdapter);
                    } else {
                        Toast.makeText(SignInPoiActivity.this, R.string.no_result, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(SignInPoiActivity.this, R.string.no_result, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(SignInPoiActivity.this, getString(R.string.error_other) + rCode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * POI详情查询回调方法
     */
    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.toolbar_right:
                // Without search results the activity finishes without calling setResult, so the
                // caller gets RESULT_CANCELED and no extras.
                if (poiItems != null && signPoiAdapter != null) {
                    Intent intent = new Intent();
                    // selectedPostion starts at 0, so confirming without tapping a row returns the
                    // first place.
                    intent.putExtra("detailAddress", poiItems.get(signPoiAdapter.selectedPostion).getTitle());
                    intent.putExtra("latitude", poiItems.get(signPoiAdapter.selectedPostion).getLatLonPoint().getLatitude());
                    intent.putExtra("longitude", poiItems.get(signPoiAdapter.selectedPostion).getLatLonPoint().getLongitude());
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_signin_poi);
    }
}
