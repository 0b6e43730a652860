/*
 * Starts the launcher activity as the launcher would and checks the first-run flow: a welcome
 * dialog that, on its positive button or on back, finishes the splash and starts sound with
 * "skype" set to false, and whose banners each open a market link. Once the "show again" box is
 * unchecked, a second launch skips the dialog. Waits go through espera, which fails after five
 * seconds.
 */
package com.lantator.zskypesoundforskype;

import static com.lantator.zskypesoundforskype.Prueba.espera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class zskypesoundforskypeTest {

	/** Arranca la actividad que el manifiesto pone en MAIN/LAUNCHER, como el lanzador. */
	@SuppressWarnings("unchecked")
	static Activity arranca() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launcher entry, so the test follows whatever
		// activity is declared there.
		Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(lanzador.getComponent().getClassName());
		return Robolectric.buildActivity(clase, lanzador).setup().get();
	}

	@Test
	public void arrancaConBienvenidaYLuegoVaDirectoASound() throws Exception {
		Activity splash = arranca();
		// The version text includes a trailing space.
		assertEquals("v1.0 ", ((TextView) splash.findViewById(R.id.textview_version)).getText().toString());
		ShadowActivity sombra = shadowOf(splash);

		// The dialog shows only after the main looper runs posted work, hence the wait.
		espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox otraVez = (CheckBox) dialogo.findViewById(R.id.dialogo_inicial_este_mensaje_otra_vez);
		assertTrue(otraVez.isChecked());
		otraVez.setChecked(false);
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		espera(splash::isFinishing);

		// The default true means this passes only if unchecking the box stored false under key
		// "1.0".
		assertFalse(splash.getSharedPreferences("", 0).getBoolean("1.0", true));
		Intent siguiente = sombra.getNextStartedActivity();
		assertEquals(sound.class.getName(), siguiente.getComponent().getClassName());
		assertFalse(siguiente.getBooleanExtra("skype", true));

		// segundo arranque: sin diálogo, directo a sound
		ShadowAlertDialog.reset();
		// Dialogs were reset, so any dialog found now would come from this launch; the wait
		// instead ends when sound is started.
		Activity otro = arranca();
		espera(() -> shadowOf(otro).peekNextStartedActivity() != null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(sound.class.getName(), shadowOf(otro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(otro.isFinishing());
	}

	@Test
	public void atrasEnLaBienvenidaSigueASound() throws Exception {
		Activity splash = arranca();
		espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Dismissing with back must continue to sound the same way the positive button does.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		espera(splash::isFinishing);
		assertEquals(sound.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cadaBannerAbreSuEnlaceAlMarket() throws Exception {
		Activity splash = arranca();
		espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		int[] banners = { R.id.publi_zdevicetest, R.id.publi_zskypeart, R.id.publi_znumbersforkids };
		String[] apps = { "lantator.zdevicetest", "com.lantator.zskypeartforskype", "com.lantator.znumbersforkids" };
		for (int i = 0; i < banners.length; i++) {
			// Each banner click must start one ACTION_VIEW on a market URI whose id parameter
			// names its own app.
			dialogo.findViewById(banners[i]).performClick();
			Intent abierto = shadowOf(splash).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, abierto.getAction());
			assertEquals("market", abierto.getData().getScheme());
			assertEquals(apps[i], abierto.getData().getQueryParameter("id"));
		}
	}
}
