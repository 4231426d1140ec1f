/*
 * Shows a destination on a Baidu map, finds the user's position, lists walking, transit or driving
 * routes between the two, and can hand the trip to an installed navigation app. The destination
 * comes from the launch intent or saved state, either as a "lng,lat" string or as a name.
 * Coordinates are marked on the map at once, while a name is geocoded in the user's city once a
 * location fix arrives. A resolved destination checks the transit radio button, and that button's
 * listener starts the route search; the search callbacks fill the route list, and tapping an entry
 * draws that route and fills the step drawer. Fields such as startNode, endNode, city and
 * showingRoute carry state between these asynchronous callbacks.
 */
package com.renlalio.cloudlibrary.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRouteLine.DrivingStep;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRouteLine.TransitStep;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteLine.WalkingStep;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.customview.BounceScrollView;
import com.renlalio.cloudlibrary.customview.YfSlidingDrawer;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LogUtil;
import com.renlalio.common.utils.FunctionLibrary;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class MapActivity extends BaseActivity {

	/**
	 * Destination as "longitude,latitude" text, parsed in onIntentReceived; text without a comma
	 * is treated as no coordinates, and the destination name is geocoded instead.
	 */
	private String gpsCoords;
	/**
	 * Destination name: shown after the title in destText, used as the destination name in the
	 * Baidu navigation link, and used as the geocoding address.
	 */
	private String destination;
	private MapView mapView;
	private BaiduMap baiduMap;
	private FrameLayout backLayout;
	/**
	 * Latest fix stored by LocationReceiver; the locate button reads it, and that button is made
	 * visible only after a location callback has set this field.
	 */
	MyLocationData myLocation;
	private LocationClient locationClient;
	private ImageButton navButton;
	/**
	 * Mode values stored in travelMode and sent as the mode parameter of the Baidu navigation
	 * link.
	 */
	private final String transitMode = "transit";
	private final String drivingMode = "driving";
	private final String walkingMode = "walking";

	public String logTag = MapActivity.class.getSimpleName();
	private LocationReceiver locationListener = new LocationReceiver();
	/**
	 * Cleared after the first fix, so the camera centres on the user once rather than on every
	 * later update.
	 */
	private boolean firstLocate = true;
	private Button locateButton;
	private LatLng currentLatLng;
	/**
	 * Route search endpoints: each search in the mode listener needs both to be non-null, and the
	 * transit search also needs city.
	 */
	private PlanNode startNode;
	private PlanNode endNode;
	/**
	 * Set from parsed coordinates or from a geocode result; navigateByMode refuses to launch Baidu
	 * or Amap while it is null.
	 */
	private LatLng destLatLng;
	private RoutePlanSearch routeSearch = null;
	private LinearLayout routeListLayout;
	/**
	 * Read by the three overlay classes; while it is false, its initial value, they return null
	 * for both markers.
	 */
	boolean useCustomMarkers = false;
	/**
	 * Empty until a mode button has been checked; startBaiduNavigation falls back to driving while
	 * it is empty.
	 */
	private String travelMode = "";
	private YfSlidingDrawer routeDrawer;
	private LinearLayout stepsLayout;
	private ImageView drawerHandle;
	private RadioGroup modeGroup;
	/**
	 * While true, panel toggling is ignored and a mode change only shows a loading toast; the
	 * map-loaded callback sets it to false.
	 */
	private boolean busy;
	/**
	 * True while a chosen route overlay is drawn; it decides whether map taps toggle the step
	 * drawer and whether showSearchPanel hides the drawer.
	 */
	private boolean showingRoute = false;
	/**
	 * City of the latest fix; geocoding and the transit search are limited to it.
	 */
	private String city;
	private RelativeLayout searchPanel;
	/**
	 * True while the search panel is visible and the route list is hidden; the back key and the
	 * toggle button both branch on it.
	 */
	private boolean panelShown = true;
	private ImageButton panelToggleButton;
	private TextView destText;
	/**
	 * When true, the destination name is always geocoded, even if the coordinates have already
	 * produced an end node.
	 */
	boolean isTemp = false;
	/**
	 * Created in onIntentReceived or in the first usable location callback, whichever comes first,
	 * and destroyed in onDestroy.
	 */
	private GeoCoder geoCoder;
	private BounceScrollView contentScroll;

	/**
	 * Handles the forward geocode of the destination name. A result that has an error but is not
	 * null still reaches getLocation, so the not-found toast appears only when there is no result
	 * object or no location.
	 */
	OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {

		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				LogUtil.e(logTag, String.valueOf(result == null ? null : result.error));
			}
			if (result == null) {
				showToast(getString(R.string.destination_not_found));
				return;
			}

			LatLng point = result.getLocation();
			if (point != null) {
				destLatLng = point;
				// Setting endNode here is what makes the route searches possible; before this
				// point every mode selection ends in a missing-route toast.
				endNode = PlanNode.withLocation(destLatLng);
				BitmapDescriptor bitmap = BitmapDescriptorFactory
						.fromResource(R.drawable.ic_map_destination);
				OverlayOptions option = new MarkerOptions().position(destLatLng)
						.icon(bitmap);
				baiduMap.addOverlay(option);

				// Checking transit fires the mode listener, which searches from startNode to the
				// new endNode. If transit is already checked, the group reports no change and no
				// new search starts.
				checkModeButton(R.id.rb_transit);
				locateButton.setVisibility(View.VISIBLE);
				showResultsPanel();
			} else {
				showToast(getString(R.string.destination_not_found));
			}
		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			if (result == null
					|| result.error != SearchResult.ERRORNO.NO_ERROR) {
				LogUtil.e(logTag, result.error.toString());
			}
		}
	};

	/**
	 * Goes back to the search panel: hides the route list and closes the drawer. The drawer stays
	 * visible only while a route is drawn, so its steps stay reachable.
	 */
	private void showSearchPanel() {
		panelShown = true;
		searchPanel.setVisibility(View.VISIBLE);
		contentScroll.setVisibility(View.GONE);
		panelToggleButton.setImageResource(R.drawable.ic_panel_toggle_search);
		if (showingRoute == false) {
			routeDrawer.setVisibility(View.GONE);
		}
		if (routeDrawer.isOpened()) {
			routeDrawer.close();
		}
	}

	private void togglePanel() {
		if (panelShown) {
			showResultsPanel();
		} else {
			showSearchPanel();
		}
	}

	/**
	 * Hides the search panel and shows the route list; the drawer's visibility is left as it is.
	 */
	private void showResultsPanel() {
		panelShown = false;
		searchPanel.setVisibility(View.GONE);
		contentScroll.setVisibility(View.VISIBLE);
		panelToggleButton.setImageResource(R.drawable.ic_panel_toggle_results);
	}

	@Override
	protected void onIntentReceived(Intent intent) {
		super.onIntentReceived(intent);
		try {
			if (gpsCoords.contains(",")) {
				String[] coordList = gpsCoords.split(",");
				// Longitude comes first in the string, while LatLng takes latitude first;
				// "120.15,30.28" gives LatLng(30.28, 120.15).
				double lng = Double.parseDouble(coordList[0]);
				double lat = Double.parseDouble(coordList[1]);
				destLatLng = new LatLng(lat, lng);
				endNode = PlanNode.withLocation(destLatLng);
				BitmapDescriptor bitmap = BitmapDescriptorFactory
						.fromResource(R.drawable.ic_map_destination);
				OverlayOptions option = new MarkerOptions().position(destLatLng)
						.icon(bitmap);
				baiduMap.addOverlay(option);
			} else {
				geoCoder = GeoCoder.newInstance();
				geoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		destText.setText(getString(R.string.destination_title) + destination);

		// Location starts after the destination has been parsed, so the first fix can already see
		// endNode.
		startLocation();
	}

	/**
	 * Builds an intent URI for the Baidu map app's direction page, with the origin labelled by the
	 * fixed current-position text and the destination by the destination field. Example: from
	 * (30.1, 120.2) gives origin=latlng:30.1,120.2|name:当前位置. Intent.getIntent parses the
	 * #Intent;...;end form into an intent aimed at that package. A malformed URI and a missing app
	 * each give their own toast.
	 */
	private void startBaiduNavigation(LatLng from, LatLng to) {
		try {
			String mode = "";
			if (!"".equals(travelMode)) {
				mode = travelMode;
			} else {
				mode = drivingMode;
			}
			Intent intent = Intent.getIntent("intent://map/direction?" + "origin="
					+ "latlng:" + from.latitude + "," + from.longitude + "|"
					+ "name:" + "当前位置" + // 起点
					"&destination=" + "latlng:" + to.latitude + ","
					+ to.longitude + "|" + "name:" + destination + // 终点
					"&mode=" + mode + // 导航路线方式
					"&src=yf" + "#Intent;" + "scheme=bdapp;" + "package=com.baidu.BaiduMap;"
					+ "end");
			startActivity(intent);
		} catch (URISyntaxException e) {
			showToastRes(R.string.baidu_nav_uri_error);
		} catch (ActivityNotFoundException e) {
			showToastRes(R.string.baidu_map_not_installed);
		}
	}

	/**
	 * Shifts a point by fixed offsets, then corrects its radius and angle with small sine and
	 * cosine terms. This gives an approximate position in another coordinate frame for the Amap
	 * link. Example: longitude 0.0065 and latitude 0.006 give x = y = 0, so z = 0 and the result
	 * is (0, 0) whatever theta is.
	 */
	private LatLng convertCoordinates(LatLng coord) {
		// 坐标系之间的经纬度换算使用如下公式，为近似值：
		double x = coord.longitude - 0.0065, y = coord.latitude - 0.006;
		// 52.35987755982988 = π * 3000 / 180
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * 52.35987755982988);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * 52.35987755982988);
		double bd_lon = z * Math.cos(theta);
		double bd_lat = z * Math.sin(theta);
		return new LatLng(bd_lat, bd_lon);
	}

	/**
	 * Only the destination, converted first, goes into the Amap link; the from argument is not
	 * read. setPackage limits the intent to that app, so without it startActivity throws
	 * ActivityNotFoundException and the not-installed toast is shown.
	 */
	private void startAmapNavigation(LatLng from, LatLng to) {
		try {
			LatLng dest = convertCoordinates(to);
			Intent intent = Intent.getIntent("androidamap://navi"
					+ "?sourceApplication=" + "lcb" + "&poiname=" + "destination"
					+ "&lat=" + dest.latitude + "&lon=" + dest.longitude
					+ "&dev=" + 0 + "&style=" + "2");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.setPackage("com.autonavi.minimap");
			startActivity(intent);
		} catch (URISyntaxException e) {
			showToastRes(R.string.amap_nav_uri_error);
		} catch (ActivityNotFoundException e) {
			showToastRes(R.string.amap_not_installed);
		}
	}

	/**
	 * Lists the display names of installed navigation apps, Baidu before Amap; the array is empty
	 * when neither is installed. The dialog matches taps by these names rather than by position,
	 * because either entry may be absent.
	 */
	private String[] getNavAppNames() {
		List<String> navApps = new ArrayList<String>();
		if (FunctionLibrary.isInstallApp("com.baidu.BaiduMap")) {
			navApps.add(getString(R.string.baidu_map));
		}
		if (FunctionLibrary.isInstallApp("com.autonavi.minimap")) {
			navApps.add(getString(R.string.amap));
		}
		return navApps.toArray(new String[0]);
	}

	/**
	 * Joins the line names of the riding steps with arrows. A step counts when its instruction
	 * contains 乘坐; the name runs from after that word up to the first ASCII comma. Example: steps
	 * "乘坐1路,经过3站" and "乘坐2路,经过5站" give "1路 → 2路". Walking steps add nothing, so a route with only
	 * walking steps yields an empty string.
	 */
	private String buildTransitSummary(TransitRouteLine routeLine) {
		StringBuffer buffer = new StringBuffer();
		List<TransitStep> steps = routeLine.getAllStep();
		if (steps.size() > 0) {
			for (TransitStep transitStep : steps) {
				String desc = transitStep.getInstructions();
				if (desc.contains("乘坐")) {
					String name = desc.substring(
							desc.indexOf("乘坐") + 2, desc.indexOf(","));
					if (buffer.length() != 0) {
						buffer.append(" → ");
					}
					buffer.append(name);
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Opens the fixed maps URL held in qryStr with ACTION_VIEW, letting any handler for it show
	 * the page; with no handler, a toast is shown.
	 */
	private void openGoogleMaps(LatLng from, LatLng to) {
		try {
			String qryStr = "https://maps.google.com/maps?q=30.000000,120.000000&z=17&hl=en";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(qryStr));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToastRes(R.string.google_map_not_installed);
		}
	}

	/**
	 * Drops each route that has at least one step whose type is null, and returns the remaining
	 * routes in the same list that getRouteLines returned. A route with several such steps is
	 * added to trainLines more than once, and removeAll removes all matches anyway. Example:
	 * routes A, B and C, where only B has a null-typed step, leave A and C.
	 */
	private List<TransitRouteLine> filterTransitRoutes(TransitRouteResult result) {
		List<TransitRouteLine> transitRes = result.getRouteLines();
		List<TransitRouteLine> trainLines = new ArrayList<TransitRouteLine>();
		for (TransitRouteLine transitRouteLine : transitRes) {
			List<TransitStep> steps = transitRouteLine.getAllStep();
			if (steps.size() > 0) {
				for (TransitStep transitStep : steps) {
					if (transitStep.getStepType() == null) {
						trainLines.add(transitRouteLine);
					}
				}
			}
		}
		if (trainLines.size() > 0) {
			transitRes.removeAll(trainLines);
		}
		return transitRes;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_map);

		backLayout = (FrameLayout) findViewById(R.id.back_layout);

		navButton = (ImageButton) findViewById(R.id.nav_button);
		navButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is built fresh on each tap, so the installed-app list is current each
				// time.
				AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
				builder.setTitle(getString(R.string.choose_nav_app));
				final String[] navApps = getNavAppNames();
				if (navApps.length == 0) {
					builder.setMessage(getString(R.string.no_nav_app));
				} else {
					builder.setItems(navApps, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Comparing labels maps the tapped entry to flag 0 for Baidu or 1 for
							// Amap in navigateByMode.
							if (navApps[which].equals(getString(R.string.baidu_map)))
								navigateByMode(0);
							else if (navApps[which].equals(getString(R.string.amap)))
								navigateByMode(1);
						}
					});
				}
				builder.create().show();
			}
		});
		locateButton = (Button) findViewById(R.id.locate_button);
		// Hidden until a location callback has set myLocation and the destination is resolved, so
		// its click handler can read myLocation.
		locateButton.setVisibility(View.GONE);
		modeGroup = (RadioGroup) findViewById(R.id.mode_group);

		mapView = (MapView) findViewById(R.id.map_view);
		baiduMap = mapView.getMap();
		// Turns on the my-location layer that LocationReceiver feeds through setMyLocationData.
		baiduMap.setMyLocationEnabled(true);

		panelToggleButton = (ImageButton) findViewById(R.id.panel_toggle);
		searchPanel = (RelativeLayout) findViewById(R.id.search_panel);
		routeListLayout = (LinearLayout) findViewById(R.id.route_list);
		destText = (TextView) findViewById(R.id.destination_text);
		contentScroll = (BounceScrollView) findViewById(R.id.content_scroll);
		stepsLayout = (LinearLayout) findViewById(R.id.route_steps);
		routeDrawer = (YfSlidingDrawer) findViewById(R.id.route_drawer);
		drawerHandle = (ImageView) findViewById(R.id.drawer_handle);

	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		super.readArguments(savedInstanceState);

		if (savedInstanceState != null) {
			gpsCoords = savedInstanceState.getString("gps");
			destination = savedInstanceState.getString("dest");
			isTemp = savedInstanceState.getBoolean("isTemp", false);
		} else {
			Intent intent = getIntent();
			gpsCoords = intent.getStringExtra("gps");
			destination = intent.getStringExtra("dest");
			isTemp = intent.getBooleanExtra("isTemp", false);
		}
	}

	@Override
	public void onBackPressed() {
		if (panelShown) {
			super.onBackPressed();
		} else {
			showSearchPanel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			locationClient.stop();
			baiduMap.setMyLocationEnabled(false);
			mapView.onDestroy();
			mapView = null;
			routeSearch.destroy();
			if (geoCoder != null) {
				geoCoder.destroy();
			}
		} catch (Exception e) {
			LogUtil.d("MapActivity", e.getMessage() + "");
		}
	}

	@Override
	protected void onPause() {
		// Passes the pause to the map view before the base class handles it.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Passes the resume to the map view before the base class handles it.
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the three inputs under the keys that readArguments reads back.
		super.onSaveInstanceState(outState);
		outState.putString("gps", gpsCoords);
		outState.putString("dest", destination);
		outState.putBoolean("isTemp", isTemp);
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MapActivity.this.onBackPressed();
			}
		});

		panelToggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (busy) {
					return;
				}
				togglePanel();
			}
		});

		locateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-centres the map on the last stored fix without changing the zoom.
				MapStatusUpdate update = MapStatusUpdateFactory
						.newLatLng(new LatLng(myLocation.latitude,
								myLocation.longitude));
				baiduMap.animateMapStatus(update);
			}
		});

		// Created here, so the destroy call in onDestroy depends on bindListeners having run.
		routeSearch = RoutePlanSearch.newInstance();
		routeSearch
				.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {

					@Override
					public void onGetWalkingRouteResult(
							WalkingRouteResult result) {
						hideProgress();
						// Any error, an ambiguous address included, leaves the previous route list unchanged.
						if (result == null
								|| result.error != SearchResult.ERRORNO.NO_ERROR) {
							showToast(getString(R.string.route_search_failed));
							return;
						}
						List<WalkingRouteLine> walkingRes = result
								.getRouteLines();
						showWalkingResults(walkingRes);
					}

					@Override
					public void onGetTransitRouteResult(
							TransitRouteResult result) {
						hideProgress();
						if (result == null
								|| result.error != SearchResult.ERRORNO.NO_ERROR) {
							showToast(getString(R.string.no_transit_route));
							// Unlike a walking or driving failure, a transit failure replaces the
							// list with the no-route placeholder.
							showTransitResults(null);
							return;
						}
						List<TransitRouteLine> transitRes = filterTransitRoutes(result);
						showTransitResults(transitRes);
					}

					@Override
					public void onGetDrivingRouteResult(
							DrivingRouteResult result) {
						hideProgress();
						if (result == null
								|| result.error != SearchResult.ERRORNO.NO_ERROR) {
							showToast(getString(R.string.route_search_failed));
							return;
						}
						List<DrivingRouteLine> drivingRes = result
								.getRouteLines();
						showDrivingResults(drivingRes);
					}

					@Override
					public void onGetBikingRouteResult(BikingRouteResult result) {
					}
				});

		baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				// Set to false once the map reports that it has loaded.
				busy = false;
			}
		});

		baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				// Reports POI taps as handled and does nothing else with them.
				return true;
			}

			// 显示路线时切换步骤抽屉的可见性
			@Override
			public void onMapClick(LatLng point) {
				if (showingRoute) {
					if (routeDrawer.getVisibility() == View.VISIBLE) {
						routeDrawer.setVisibility(View.GONE);
					} else {
						routeDrawer.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showingRoute = false;
				// An empty string is used when no user name is stored.
				String userName = PreferenceStore.get().getString(
						"userName", "");
				if (busy) {
					showToast(getString(R.string.map_loading));
				} else {
					showProgress();
					if (checkedId == R.id.rb_walking) {
						travelMode = walkingMode;
						StatService.onEvent(MapActivity.this, "walk", userName,
								1);
						if (startNode != null && endNode != null) {
							routeSearch
									.walkingSearch(new WalkingRoutePlanOption().from(
											startNode).to(endNode));
						} else {
							showToast(getString(R.string.no_walking_route));
							hideProgress();
						}
					} else if (checkedId == R.id.rb_transit) {
						travelMode = transitMode;
						StatService.onEvent(MapActivity.this, "bus", userName + " -> 公交路线", 1);
						// Transit is the only search that is limited to a city.
						if (startNode != null && endNode != null && city != null) {
							routeSearch.transitSearch(new TransitRoutePlanOption()
									.from(startNode).city(city).to(endNode));
						} else {
							showToastRes(R.string.transit_search_unavailable);
							hideProgress();
						}
					} else if (checkedId == R.id.rb_driving) {
						travelMode = drivingMode;
						StatService.onEvent(MapActivity.this, "driver", userName, 1);
						if (startNode != null && endNode != null) {
							routeSearch
									.drivingSearch(new DrivingRoutePlanOption().from(
											startNode).to(endNode));
						} else {
							showToastRes(R.string.no_driving_route);
							hideProgress();
						}
					}
				}
			}
		});
		// The two drawer listeners swap the handle image to match the drawer's open or closed
		// state.
		routeDrawer
				.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
					@Override
					public void onDrawerOpened() {
						drawerHandle
								.setImageResource(R.drawable.ic_drawer_opened);
					}
				});

		routeDrawer
				.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
					@Override
					public void onDrawerClosed() {
						drawerHandle
								.setImageResource(R.drawable.ic_drawer_closed);
					}
				});
	}

	/**
	 * Requests bd09ll coordinates and allows GPS; a scan span of 0 asks for a single fix rather
	 * than periodic updates. setAddrType("all") asks for address details with the position, which
	 * the city check in LocationReceiver relies on. Each call creates a new client.
	 */
	private void startLocation() {
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(0);
		option.setAddrType("all");
		locationClient.setLocOption(option);
		locationClient.start();
	}

	/**
	 * Flag 0 launches Baidu, 1 launches Amap, and 2 opens the maps URL; other values do nothing.
	 * The destination check applies only to flags 0 and 1, and a missing current position makes
	 * flag 0 return without any message.
	 */
	private void navigateByMode(int flag) {
		if ((flag == 0 || flag == 1) && destLatLng == null) {
			showToastRes(R.string.destination_unknown);
			return;
		}
		// Only the Baidu link needs the current position; the Amap link uses the destination alone.
		if (flag == 0 && currentLatLng == null) {
			return;
		}
		switch (flag) {
		case 0:
			startBaiduNavigation(currentLatLng, destLatLng);
			break;
		case 1:
			startAmapNavigation(currentLatLng, destLatLng);
			break;
		case 2:
			openGoogleMaps(currentLatLng, destLatLng);
			break;
		default:
			break;
		}
	}

	/**
	 * Each fix updates the location layer, currentLatLng and startNode, and centres the map on the
	 * first fix. It then resolves the destination: it geocodes the name when isTemp is set or no
	 * end node exists; otherwise it checks transit directly through checkModeButton.
	 */
	public class LocationReceiver implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			// mapView is null after onDestroy, so fixes that arrive after teardown are ignored.
			if (location == null || mapView == null) {
				return;
			}
			// Accuracy comes from the fix radius; the direction is a fixed value.
			myLocation = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			baiduMap.setMyLocationData(myLocation);

			currentLatLng = new LatLng(location.getLatitude(),
					location.getLongitude());
			startNode = PlanNode.withLocation(currentLatLng);
			if (firstLocate) {
				firstLocate = false;
				MapStatusUpdate update = MapStatusUpdateFactory
						.newLatLng(new LatLng(location.getLatitude(), location
								.getLongitude()));
				baiduMap.animateMapStatus(update);
			}
			city = location.getCity();
			// Nothing is resolved until a city and a start node exist. The city is
			// needed because geocoding and transit search are scoped to it.
			if (city == null || startNode == null) {
				return;
			}
			// The geocoder is created here when the intent did not create one.
			if (geoCoder == null) {
				geoCoder = GeoCoder.newInstance();
				geoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
			}
			if (isTemp) {
				if (TextUtils.isEmpty(destination) || TextUtils.isEmpty(city)) {
					showToastRes(R.string.destination_unknown);
				} else {
					geoCoder.geocode(new GeoCodeOption().city(city).address(
							destination));
				}
			} else {
				// An end node from parsed coordinates needs no geocoding, so checking transit
				// starts the search straight away.
				if (endNode != null) {
					checkModeButton(R.id.rb_transit);
					locateButton.setVisibility(View.VISIBLE);
					showResultsPanel();
				} else {
					if (TextUtils.isEmpty(destination) || TextUtils.isEmpty(city)) {
						showToastRes(R.string.destination_unknown);
					} else {
						geoCoder.geocode(new GeoCodeOption().city(city).address(
								destination));
					}
				}
			}
		}
	}

	/**
	 * Checks the radio button with the given id inside modeGroup; this fires the mode listener
	 * only when it changes the current selection.
	 */
	private void checkModeButton(int id) {
		RadioButton transitBtn = (RadioButton) modeGroup
				.findViewById(id);
		transitBtn.setChecked(true);
	}

	/**
	 * Copies the title, time and dis strings prepared by the show*Results methods into the drawer
	 * header.
	 */
	private void fillRouteHeader(Bundle bundle) {
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.route_header);
		TextView titleText = (TextView) titleLayout
				.findViewById(R.id.route_title);
		TextView timeText = (TextView) titleLayout
				.findViewById(R.id.route_time);
		TextView distText = (TextView) titleLayout
				.findViewById(R.id.route_distance);
		titleText.setText(bundle.getString("title"));
		timeText.setText(bundle.getString("time"));
		distText.setText(bundle.getString("dis"));
	}

	/**
	 * Rebuilds the route list from scratch and switches to it. A null or empty list gets one
	 * placeholder row, with its time row and the drawer hidden. Otherwise each route gets a row
	 * titled by its 1-based position, so the second route shows the driving title followed by 2;
	 * tapping a row draws that route.
	 */
	private void showDrivingResults(List<DrivingRouteLine> driving) {
		routeListLayout.removeAllViews();
		showResultsPanel();
		LayoutInflater inflater = LayoutInflater.from(MapActivity.this);
		if (driving == null || driving.size() == 0) {
			View routeItem = inflater.inflate(R.layout.item_route,
					null);
			TextView titleText = (TextView) routeItem
					.findViewById(R.id.route_title);
			LinearLayout timeLayout = (LinearLayout) routeItem
					.findViewById(R.id.route_time_layout);
			titleText.setText(getString(R.string.no_driving_route));
			timeLayout.setVisibility(View.GONE);

			routeListLayout.addView(routeItem);
			routeDrawer.setVisibility(View.GONE);
			showingRoute = false;
		} else {
			for (DrivingRouteLine drivingRouteLine : driving) {
				View routeItem = inflater.inflate(R.layout.item_route,
						null);
				TextView titleText = (TextView) routeItem
						.findViewById(R.id.route_title);
				TextView timeText = (TextView) routeItem
						.findViewById(R.id.route_time);
				TextView distText = (TextView) routeItem
						.findViewById(R.id.route_distance);
				// Final copies let the click listener keep this route and its header bundle.
				final DrivingRouteLine route = drivingRouteLine;
				String time = BusinessUtil.formatDurationSeconds(this, route.getDuration());
				String distance = BusinessUtil.formatDistance(this, route.getDistance());
				final Bundle bundle = new Bundle();
				bundle.putString("time", time);
				bundle.putString("dis", distance);
				bundle.putString("title", getString(R.string.driving_route_title)
						+ (driving.indexOf(route) + 1));
				timeText.setText(time);
				distText.setText(distance);
				titleText.setText(bundle.getString("title"));
				routeItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// showSearchPanel runs before showingRoute is set, so a drawer it hides is
						// shown again by showDrivingSteps. clear() removes the destination marker
						// and any earlier overlay. If drawing throws, the steps are not shown, but
						// showingRoute is already true.
						showSearchPanel();
						baiduMap.clear();
						showingRoute = true;
						DrivingOverlay overlay = new DrivingOverlay(baiduMap);
						// The overlay receives marker taps for the route it draws.
						baiduMap.setOnMarkerClickListener(overlay);
						try {
							overlay.setData(route);
							overlay.addToMap();
							overlay.zoomToSpan();
						} catch (Exception e) {
							return;
						}
						showDrivingSteps(route, bundle);
					}
				});
				routeListLayout.addView(routeItem);
			}
		}
	}

	/**
	 * Same structure as the driving list, but each row's title comes from buildTransitSummary
	 * instead of a numbered label. A route with only walking steps therefore has an empty title.
	 */
	private void showTransitResults(List<TransitRouteLine> transit) {
		routeListLayout.removeAllViews();
		showResultsPanel();
		LayoutInflater inflater = LayoutInflater.from(MapActivity.this);
		if (transit == null || transit.size() == 0) {
			View routeItem = inflater.inflate(R.layout.item_route,
					null);
			TextView titleText = (TextView) routeItem
					.findViewById(R.id.route_title);
			LinearLayout timeLayout = (LinearLayout) routeItem
					.findViewById(R.id.route_time_layout);
			titleText.setText(getString(R.string.no_transit_route));
			timeLayout.setVisibility(View.GONE);

			routeListLayout.addView(routeItem);
			routeDrawer.setVisibility(View.GONE);
			showingRoute = false;

		} else {
			for (TransitRouteLine transitRouteLine : transit) {
				View routeItem = inflater.inflate(R.layout.item_route,
						null);
				TextView titleText = (TextView) routeItem
						.findViewById(R.id.route_title);
				TextView timeText = (TextView) routeItem
						.findViewById(R.id.route_time);
				TextView distText = (TextView) routeItem
						.findViewById(R.id.route_distance);

				final TransitRouteLine route = transitRouteLine;
				String time = BusinessUtil.formatDurationSeconds(this, route.getDuration());
				String distance = BusinessUtil.formatDistance(this, route.getDistance());
				String summary = buildTransitSummary(route);
				final Bundle bundle = new Bundle();
				bundle.putString("time", time);
				bundle.putString("dis", distance);
				bundle.putString("title", summary);
				timeText.setText(time);
				distText.setText(distance);
				titleText.setText(summary);
				routeItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showSearchPanel();
						baiduMap.clear();
						showingRoute = true;
						TransitOverlay overlay = new TransitOverlay(baiduMap);
						baiduMap.setOnMarkerClickListener(overlay);
						try {
							overlay.setData(route);
							overlay.addToMap();
							overlay.zoomToSpan();
						} catch (Exception e) {
							return;
						}
						showTransitSteps(route, bundle);
					}
				});

				routeListLayout.addView(routeItem);
			}
		}
	}

	/**
	 * Same structure as the driving list, with walking labels; rows are numbered from 1 by their
	 * position in the list.
	 */
	private void showWalkingResults(List<WalkingRouteLine> walking) {
		routeListLayout.removeAllViews();
		showResultsPanel();
		LayoutInflater inflater = LayoutInflater.from(MapActivity.this);
		if (walking == null || walking.size() == 0) {
			View routeItem = inflater.inflate(R.layout.item_route,
					null);
			TextView titleText = (TextView) routeItem
					.findViewById(R.id.route_title);
			LinearLayout timeLayout = (LinearLayout) routeItem
					.findViewById(R.id.route_time_layout);
			titleText.setText(getString(R.string.no_walking_route));
			timeLayout.setVisibility(View.GONE);

			routeListLayout.addView(routeItem);
			routeDrawer.setVisibility(View.GONE);
			showingRoute = false;

		} else {
			for (WalkingRouteLine walkingRouteLine : walking) {
				View routeItem = inflater.inflate(R.layout.item_route,
						null);
				TextView titleText = (TextView) routeItem
						.findViewById(R.id.route_title);
				TextView timeText = (TextView) routeItem
						.findViewById(R.id.route_time);
				TextView distText = (TextView) routeItem
						.findViewById(R.id.route_distance);

				final WalkingRouteLine route = walkingRouteLine;
				String time = BusinessUtil.formatDurationSeconds(this, route.getDuration());
				String distance = BusinessUtil.formatDistance(this, route.getDistance());
				final Bundle bundle = new Bundle();
				bundle.putString("time", time);
				bundle.putString("dis", distance);
				bundle.putString("title", getString(R.string.walking_route_title)
						+ (walking.indexOf(route) + 1));
				timeText.setText(time);
				distText.setText(distance);
				titleText.setText(bundle.getString("title"));
				routeItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showSearchPanel();
						baiduMap.clear();
						showingRoute = true;
						WalkingOverlay overlay = new WalkingOverlay(baiduMap);
						baiduMap.setOnMarkerClickListener(overlay);
						try {
							overlay.setData(route);
							overlay.addToMap();
							overlay.zoomToSpan();
						} catch (Exception e) {
							return;
						}
						showWalkingSteps(route, bundle);
					}
				});

				routeListLayout.addView(routeItem);
			}
		}
	}

	/**
	 * Fills the drawer header, then adds one row per driving step with the driving icon; an empty
	 * step list simply leaves the drawer empty.
	 */
	private void showDrivingSteps(DrivingRouteLine drivingRouteLine,
			Bundle bundle) {
		stepsLayout.removeAllViews();
		routeDrawer.setVisibility(View.VISIBLE);

		LayoutInflater inflater = LayoutInflater.from(MapActivity.this);

		fillRouteHeader(bundle);
		TextView distText = (TextView) findViewById(R.id.route_total_distance);
		distText.setText(BusinessUtil.formatDistance(this, drivingRouteLine.getDistance()));

		List<DrivingStep> drivingSteps = drivingRouteLine.getAllStep();
		for (DrivingStep drivingStep : drivingSteps) {
			View routeItem = inflater.inflate(
					R.layout.item_route_step, null);
			TextView stepText = (TextView) routeItem
					.findViewById(R.id.route_step_text);
			stepText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_step_driving, 0, 0, 0);
			stepText.setText(drivingStep.getInstructions());
			stepsLayout.addView(routeItem);
		}
	}

	/**
	 * Works like the driving steps, but an empty step list shows a toast instead of rows.
	 */
	private void showWalkingSteps(WalkingRouteLine walkingRouteLine,
			Bundle bundle) {
		stepsLayout.removeAllViews();
		routeDrawer.setVisibility(View.VISIBLE);

		LayoutInflater inflater = LayoutInflater.from(MapActivity.this);

		fillRouteHeader(bundle);
		TextView distText = (TextView) findViewById(R.id.route_total_distance);
		distText.setText(BusinessUtil.formatDistance(this, walkingRouteLine.getDistance()));

		List<WalkingStep> walkingSteps = walkingRouteLine.getAllStep();

		if (walkingSteps.size() > 0) {
			for (WalkingStep walkingStep : walkingSteps) {
				View routeItem = inflater.inflate(
						R.layout.item_route_step, null);
				TextView stepText = (TextView) routeItem
						.findViewById(R.id.route_step_text);
				stepText.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_step_walking, 0, 0, 0);
				stepText.setText(walkingStep.getInstructions());
				stepsLayout.addView(routeItem);
			}
		} else {
			showToastRes(R.string.no_walking_steps);
		}
	}

	/**
	 * Lists each step and adds up the walking distance parsed from instructions that contain 步行. A
	 * kilometre figure is read between 步行 and 公里, and multiplied by 1000; otherwise metres are
	 * read between 步行 and 米,. Example: "步行1.2公里,..." adds 1200 and "步行350米,..." adds 350, so the
	 * footer shows 1550 with the metre unit. The total label is written only when the route has at
	 * least one step.
	 */
	private void showTransitSteps(TransitRouteLine transitRouteLine,
			Bundle bundle) {
		stepsLayout.removeAllViews();
		routeDrawer.setVisibility(View.VISIBLE);

		LayoutInflater inflater = LayoutInflater.from(MapActivity.this);

		fillRouteHeader(bundle);
		List<TransitStep> transitSteps = transitRouteLine.getAllStep();
		if (transitSteps.size() > 0) {
			int walkingDis = 0;

			for (TransitStep transitStep : transitSteps) {
				String desc = transitStep.getInstructions();

				if (desc.contains("步行")) {
					if (desc.contains("公里"))
						walkingDis += (int) (Double.parseDouble(desc.substring(
								desc.indexOf("步行") + 2, desc.indexOf("公里,"))) * 1000);
					else
						walkingDis += Integer.parseInt(desc.substring(
								desc.indexOf("步行") + 2, desc.indexOf("米,")));
				}
				View routeItem = inflater.inflate(
						R.layout.item_route_step, null);
				TextView stepText = (TextView) routeItem
						.findViewById(R.id.route_step_text);
				// Walking steps are shown in grey with the walking icon; bus and subway steps
				// share the transit icon.
				if (transitStep.getStepType() == TransitRouteLine.TransitStep.TransitRouteStepType.WAKLING) {
					stepText.setTextColor(Color.GRAY);
					stepText.setText(transitStep.getInstructions());
					stepText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_step_walking, 0, 0, 0);
				} else if (transitStep.getStepType() == TransitRouteLine.TransitStep.TransitRouteStepType.BUSLINE) {
					stepText.setText(transitStep.getInstructions());
					stepText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_step_transit, 0, 0, 0);
				} else if (transitStep.getStepType() == TransitRouteLine.TransitStep.TransitRouteStepType.SUBWAY) {
					stepText.setText(transitStep.getInstructions());
					stepText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_step_transit, 0, 0, 0);
				}
				stepsLayout.addView(routeItem);
			}
			TextView distText = (TextView) findViewById(R.id.route_total_distance);
			distText.setText(getString(R.string.walking_distance_title) + walkingDis
					+ getString(R.string.meter_unit));
		}
	}

	/**
	 * Returning null from these methods leaves the choice of markers to DrivingRouteOverlay; the
	 * custom start and end icons are used only while useCustomMarkers is true.
	 */
	private class DrivingOverlay extends DrivingRouteOverlay {

		public DrivingOverlay(BaiduMap map) {
			super(map);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			if (useCustomMarkers) {
				return BitmapDescriptorFactory
						.fromResource(R.drawable.ic_route_start);
			}
			return null;
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			if (useCustomMarkers) {
				return BitmapDescriptorFactory
						.fromResource(R.drawable.ic_route_end);
			}
			return null;
		}
	}

	/**
	 * Same marker rule as DrivingOverlay, applied to transit routes.
	 */
	private class TransitOverlay extends TransitRouteOverlay {

		public TransitOverlay(BaiduMap map) {
			super(map);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			if (useCustomMarkers) {
				return BitmapDescriptorFactory
						.fromResource(R.drawable.ic_route_start);
			}
			return null;
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			if (useCustomMarkers) {
				return BitmapDescriptorFactory
						.fromResource(R.drawable.ic_route_end);
			}
			return null;
		}
	}

	/**
	 * Same marker rule as DrivingOverlay, applied to walking routes.
	 */
	private class WalkingOverlay extends WalkingRouteOverlay {

		public WalkingOverlay(BaiduMap map) {
			super(map);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			if (useCustomMarkers) {
				return BitmapDescriptorFactory
						.fromResource(R.drawable.ic_route_start);
			}
			return null;
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			if (useCustomMarkers) {
				return BitmapDescriptorFactory
						.fromResource(R.drawable.ic_route_end);
			}
			return null;
		}
	}

}
