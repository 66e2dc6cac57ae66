/*
 * Splash screen that prepares shared app state and then hands over to the main screen. It gives
 * the global data manager the application context, starts its location listeners, and shows a
 * startup image, trying a language-specific one first and then a generic one. After getDuration()
 * milliseconds it starts mainClass, forwarding the launch URI, and finishes itself. If neither
 * image exists, it switches at once. Subclasses can change both the delay and the target class.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

public class StartupScreen extends Activity
{
	protected Class mainClass = MainActivity.class;

	protected long getDuration()
    {
        return 2000;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		GlobalDataManager.getInstance().setContext(getApplicationContext());
		// Both listener callbacks are empty, so this call only gets location updates going early.
		GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener()
        {
			@Override
			public void onNewCurrentOdv(Odv current)
			{
			}

			@Override
			public void onUpdatesStopped()
			{
			}
		}, 10000);

		setContentView(R.layout.startup_screen);
		ImageView iv = (ImageView)findViewById(R.id.startup_image);

		// Set before any getBitmap call, which is given just an image name.
		ImageHelper.PACKAGE = getApplication().getPackageName();
		// With a client_language string of "de", this looks up "startup_image_de".
		Bitmap b = ImageHelper.getBitmap(getApplicationContext(), "startup_image_"+getResources().getString(R.string.client_language));
		if (b==null)
			b = ImageHelper.getBitmap(getApplicationContext(), "startup_image");
		if (b==null)
		{
			switchToMainScreen();
			return;
		}
		iv.setImageBitmap(b);

        // The Handler is bound to the UI thread's looper, so switchToMainScreen runs there after
        // the delay.
        Handler h = new Handler();
		h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                switchToMainScreen();
            }
        }, getDuration());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ImageHelper.clearImage("startup_image");
	}

	protected void setMainClass(Class c)
	{
		mainClass = c;
	}

	protected void switchToMainScreen()
	{
		Intent intent = new Intent(getApplicationContext(), mainClass);
		// Passes the launch URI on as the intent's data, where MainActivity reads it; it is null when the app was started without one.
		intent.setData(getIntent().getData());
		startActivity(intent);
		// Finishing keeps the splash out of the back stack, so pressing back from the main screen
		// does not return here.
		finish();
	}
}
