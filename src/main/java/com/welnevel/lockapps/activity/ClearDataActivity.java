/*
 * Confirmation dialog for wiping the app's own data. It first asks for the lock password through
 * LockService, and on confirm runs the package manager clear command for this package after a 2000
 * ms delay. Clearing is refused with a toast while the hide-launcher-icon preference is on, and
 * cancel just closes the dialog.
 */
package com.welnevel.lockapps.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.welnevel.lockapps.R;
import com.welnevel.lockapps.service.LockService;
import com.welnevel.lockapps.util.PrefUtils;

import java.io.IOException;

public class ClearDataActivity extends ActivityBase
{
	private TextView clear;
	private TextView cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Requests the password-compare screen for this package before the dialog content is
		// shown.
		LockService.showCompare(getApplicationContext(), getApplicationContext()
				.getPackageName());

		setContentView(R.layout.dialog_clear_data);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// change transparency of the background
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		clear = (TextView) findViewById(R.id.btOK);
		cancel = (TextView) findViewById(R.id.btCancel);

		clear.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					if (!new PrefUtils(getApplicationContext())
							.getBoolean(R.string.pref_key_hide_launcher_icon,
									R.bool.pref_def_hide_launcher_icon))
					{

						// The command runs 2000 ms after the click, on the looper of the thread
						// handling the click.
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								Runtime runtime = Runtime.getRuntime();
								try
								{
									// pm clear erases all data of this package, including its
									// preferences and stored password.
									runtime.exec("pm clear "
											+ getApplicationContext().getPackageName());

								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}, 2000);

					}
					else
					{
						Toast.makeText(getApplicationContext(),
								"Show icon Apps Lock to home screen before clear data",
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

	}

	@Override
	public void invalidate()
	{

	}

	@Override
	public void invalidate(Object object)
	{

	}
}
