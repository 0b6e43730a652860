/*
 * Launch screen that shows the app version, waits 1.5 seconds on a background thread, then on the
 * main thread either shows a welcome dialog or opens the sound activity. Whether the dialog
 * appears is stored in preferences under the current version name and defaults to true, so each
 * new version shows it until the user unchecks the box. The dialog's three banners open store
 * pages and log a tracker page view. Accepting saves the checkbox state before moving on, while
 * cancelling moves on without saving. The analytics session started in onCreate is stopped in
 * onDestroy.
 */
package com.lantator.zskypesoundforskype;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class zskypesoundforskype extends Activity {

	private static String TAG = "Z-SkypeSound";
	
	SharedPreferences preferencias;

	SharedPreferences.Editor prefs_editor;

	/**
	 * True means the welcome dialog is shown. It is read from preferences in onCreate and written
	 * by the Accept button.
	 */
	boolean lo_saco = false;
	
	TextView textview_version;

	/**
	 * The versionName is both the displayed label and the preference key, so a version change
	 * resets the show-or-skip choice.
	 */
	String numeroVersion;

	Context context;

	Handler handler = new Handler();

	// true tras onDestroy (p. ej. al girar): el runnable de esta instancia ya no hace nada
	boolean destruida = false;

	
	GoogleAnalyticsTracker tracker;
	
	@Override
	protected void onDestroy() {
		
		// Set before anything else so a runnable still queued by the delayed thread returns at
		// once instead of acting on a destroyed activity.
		destruida = true;
		if(tracker != null){
			// Closes the session started in onCreate.
			tracker.stopSession();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zskypesoundforskype);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		
		tracker.start("UA-00000000-0", 20, this);

		
		context = getApplicationContext();
		preferencias = context.getSharedPreferences("", Context.MODE_PRIVATE);
		prefs_editor = preferencias.edit();

		textview_version = (TextView) findViewById(R.id.textview_version);

		try {
			// Cojo el numero de versión del app
			numeroVersion = context.getPackageManager().getPackageInfo(
					this.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;

			textview_version.setText("v" + numeroVersion  + " ");

			// Miro si tengo que mostrar el mensaje de bienvenida o no
			lo_saco = preferencias.getBoolean(numeroVersion, true);

		} catch (NameNotFoundException e) {
			// On failure numeroVersion stays null and lo_saco keeps false, so the runnable goes
			// straight to the sound activity.
			e.printStackTrace();
		}

		// Sleeping on a separate thread keeps the UI thread free. The handler was created on the
		// main thread with the activity, so the post runs the runnable there.
		Thread hiloComienzo = new Thread(new Runnable() {
			public void run() {

				try {
					Thread.sleep(1500);
					handler.post(runnable);

				} catch (InterruptedException e) {

					e.printStackTrace();
				}

			}
		});

		hiloComienzo.start();

	}

	Runnable runnable = new Runnable() {

		public void run() {

			if (destruida) return;
			if (lo_saco) {

				showDialogoInicial();

			} else {

				// Every exit path starts sound with the extra "skype" set to false.
				Intent intent = new Intent (zskypesoundforskype.this, sound.class);
				intent.putExtra("skype", false);
				startActivity(intent);
				// Finishing removes this screen, so Back from sound does not return here.
				finish();

			}
		}

	};

	// En el caso de que no se lo haya sacado alguna vez, muestro el dialogo de bienvenida sino ni me molesto
	protected void showDialogoInicial() {

		try {

			LayoutInflater li = getLayoutInflater();
			View layout = li.inflate(R.layout.dialogo_inicial, null, false);

			final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.dialogo_inicial_este_mensaje_otra_vez);
			// It starts checked because lo_saco is always true when the dialog is shown. Accepting
			// with the box unchecked stores false.
			checkbox.setChecked(lo_saco);
			
			LinearLayout publi_zdevicetest = (LinearLayout) layout.findViewById(R.id.publi_zdevicetest);
			LinearLayout publi_zskypeart = (LinearLayout) layout.findViewById(R.id.publi_zskypeart);
			LinearLayout publi_znumbersforkids = (LinearLayout) layout.findViewById(R.id.publi_znumbersforkids);
			
			publi_zdevicetest.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {

					Intent intent=new Intent(Intent.ACTION_VIEW);

					String link_al_market = "market://details?id=lantator.zdevicetest&referrer=utm_source%3DZ-SkypeSound%26utm_medium%3DToast%2520Inicial%26utm_campaign%3DZ-DeviceTest";
					
					intent.setData(Uri.parse(link_al_market));

					// The click is recorded before control leaves for the store.
					tracker.trackPageView("Click en Banner de Z-DeviceTest");
					tracker.setReferrer("utm_source%3DZ-SkypeSound%26utm_medium%3DToast%2520Inicial%26utm_campaign%3DZ-DeviceTest");
					
					startActivity(intent);

				}
			});
			
			publi_zskypeart.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {

					Intent intent = new Intent(Intent.ACTION_VIEW);
					String link_al_market =  "market://details?id=com.lantator.zskypeartforskype&referrer=utm_source%3DZ-SkypeSound%26utm_medium%3DToast%2520Inicial%26utm_campaign%3DZ-SkypeArt%2520for%2520Skype";
					
					tracker.trackPageView("Click en Banner de Z-SkypeArt");
					tracker.setReferrer("utm_source%3DZ-SkypeSound%26utm_medium%3DToast%2520Inicial%26utm_campaign%3DZ-SkypeArt%2520for%2520Skype");
					intent.setData(Uri.parse(link_al_market));
					startActivity(intent);

				}
			});
			
			publi_znumbersforkids.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {

					Intent intent=new Intent(Intent.ACTION_VIEW);

					String link_al_market =  "market://details?id=com.lantator.znumbersforkids&referrer=utm_source%3DZ-SkypeSound%26utm_medium%3DToast%2520Inicial%26utm_campaign%3DZ-Numbers%2520for%2520Kids";
					
					tracker.trackPageView("Click en Banner de Z-Numbers for Kids");
					tracker.setReferrer("utm_source%3DZ-SkypeSound%26utm_medium%3DToast%2520Inicial%26utm_campaign%3DZ-Numbers%2520for%2520Kids");
					intent.setData(Uri.parse(link_al_market));
					startActivity(intent);

				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(R.drawable.info_toast45x46);
			try {
				// The version name is read again here. If that lookup fails, the builder is left
				// without a title.
				builder.setTitle(" " + getResources().getString(R.string.app_name) + " " + getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES).versionName);
			} catch (NameNotFoundException e1) {
				e1.printStackTrace();
			}

			builder.setView(layout);
			builder.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					// Checked stores true, so the dialog shows on the next launch. Unchecked
					// stores false, so it is skipped for this version.
					prefs_editor.putBoolean(numeroVersion, checkbox.isChecked());
					lo_saco = checkbox.isChecked();
					// commit writes synchronously, so the choice is persisted before the next
					// activity starts.
					prefs_editor.commit();
					

					Intent intent = new Intent (zskypesoundforskype.this, sound.class);
					intent.putExtra("skype", false);
					startActivity(intent);
					finish();

					
				}

			});

			// Back cierra el diálogo sin guardar nada y sigue a sound, como Aceptar
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Intent intent = new Intent (zskypesoundforskype.this, sound.class);
					intent.putExtra("skype", false);
					startActivity(intent);
					finish();
				}
			});

			// The dialog returned by create is discarded. show builds and displays its own dialog.
			builder.create();
			builder.show();

		} catch (Exception e) {

			// En el caso de que haya un error para evitarme posibles crashes al sacar los dialogos
		};

	}

}
