/*
 * Shows a 3D map on a GLSurfaceView. onCreate initialises the profile and storage singletons,
 * registers a media-mount receiver and inflates the layout. Only if the device reports GLES 2.0 or
 * later does it load the shaders and 3D font from raw resources and attach a MapRendererGL20 with
 * a rotating camera. The receiver keeps the storage-present flag of ExternalStorageManager in step
 * with mount broadcasts until onDestroy unregisters it.
 */
package com.ixvatro.common.map3d;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ixvatro.common.R;
import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.opengl.opengl20.Shader;
import com.ixvatro.common.opengl.opengl20.camera.RotatingSpectatorCamera;
import com.ixvatro.common.opengl.opengl20.font.Mdv3DFont;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.common.util.storage.ExternalStorageManager;
import com.ixvatro.efa.profile.ProfileManager;

public class Map3DActivity extends Activity {
	private ActionBarController actionBarController;
	private MapRendererGL10 mapView;
	private GLSurfaceView mapSurface;
	private MapRendererGL10 mapRenderer10;
	private MapRendererGL20 mapRenderer20;
	private MapConfiguration mapConfig;

	protected void initMap(Intent intent) {

		mapView.setMapConfiguration(mapConfig);
		mapView.setViewport(4471098, 827000, 8);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ProfileManager.getInstance(getApplicationContext()).init();
		ExternalStorageManager.getInstance().init(getApplicationContext());

		try {
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media broadcasts carry a file URI, so without this scheme the filter would match
			// none of them.
			iFilter.addDataScheme("file");
			// If registration throws, the receiver stays unregistered and the unregister in
			// onDestroy fails inside its catch.
			registerReceiver(sdInfoReceiver, iFilter);
		} catch (Exception e) {
		}

		setContentView(R.layout.map_3d);

		mapSurface = (GLSurfaceView) findViewById(R.id.map);

		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

		// reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 is GLES 2.0.
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

		if (supportsEs2) {
			RotatingSpectatorCamera camera = new RotatingSpectatorCamera(new float[] { 0.0f, 0.0f, 0.0f }, 250, 100, 36);

			String vertexShaderCode = TextHelper.loadResToString(R.raw.map_vertex_shader, this);
			String fragmentShaderCode = TextHelper.loadResToString(R.raw.map_fragment_shader, this);
			Mdv3DFont.loadFont(this, R.raw.font_3d);

			mapRenderer20 = new MapRendererGL20();
			mapRenderer20.setCamera(camera);
			mapRenderer20.setShader(new Shader(), vertexShaderCode, fragmentShaderCode);

			// Must come before setRenderer, since GLSurfaceView rejects the client version once a
			// renderer is set.
			mapSurface.setEGLContextClientVersion(2);
			mapSurface.setRenderer(mapRenderer20);
		}

		View parent = findViewById(R.id.main_root);
		actionBarController = new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// the volume keys only tilt the map when a GL10 renderer is in use
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mapRenderer10 != null) {
			// MapRendererGL10 rotates by 90 - roll, so a roll of 75 gives a 15° tilt, and volume
			// up makes it 70, giving 20°.
			mapRenderer10.setRoll(mapRenderer10.getRoll() - 5.0f);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mapRenderer10 != null) {
			mapRenderer10.setRoll(mapRenderer10.getRoll() + 5.0f);
		} else {
			// Any other key gets the default Activity handling.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The surface draws on its own GL thread, which it has only once a renderer is set.
		if (mapRenderer20 != null) {
			mapSurface.onPause();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (mapRenderer20 != null) {
			mapSurface.onResume();
		}

		// The action bar is cleared on every resume, including the first one after onCreate.
		actionBarController.clear();
	}

	@Override
	protected void onDestroy() {
		// Registered in onCreate; missing only if that registration failed.
		try {
			unregisterReceiver(sdInfoReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	private final BroadcastReceiver sdInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
					// A read-only mount counts as storage not present.
					boolean bReadOnly = intent.getExtras().getBoolean("read-only");
					ExternalStorageManager.getInstance().setExternalStoragePresent(!bReadOnly);
				} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					ExternalStorageManager.getInstance().setExternalStoragePresent(false);
				}
			} catch (Exception ex) {
			}

		}
	};
}
