/*
 * Tests sound's two entry paths under Robolectric. Opened from the splash, pressing record hands
 * the shared banner to efectos_sonido and a cancelled result puts it back. Opened by another app's
 * GET_CONTENT request, the whatsapp flag is forwarded and a RESULT_OK reply is passed straight
 * back before sound finishes.
 */
package com.lantator.zskypesoundforskype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class soundTest {

	@Test
	public void desdeElSplashGrabaYElBannerVaYVuelve() {
		Intent delSplash = new Intent(RuntimeEnvironment.getApplication(), sound.class).putExtra("skype", false);
		sound menu = Prueba.abreSound(delSplash);
		View banner = sound.adview;
		// After the click the banner has been detached, so sound's layout no longer finds it.
		assertNull(menu.findViewById(R.id.ad));
		assertNull(banner.getParent());

		IntentForResult pedido = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(efectos_sonido.class.getName(), pedido.intent.getComponent().getClassName());
		// The default true means this only passes if sound sent false explicitly.
		assertFalse(pedido.intent.getBooleanExtra("whatsapp", true));

		efectos_sonido efectos = Robolectric.buildActivity(efectos_sonido.class, pedido.intent).setup().get();
		assertSame(efectos.findViewById(R.id.linearlayout_ad), banner.getParent());
		efectos.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(efectos.isFinishing());
		// A cancelled result must re-attach the banner in sound but leave sound open, since only
		// RESULT_OK finishes it.
		shadowOf(menu).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null);
		assertSame(banner, menu.findViewById(R.id.ad));
		assertFalse(menu.isFinishing());
	}

	@Test
	public void otraAppPideUnSonidoYRecibeElMp3() {
		Intent pide = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE);
		// la app que pide llega a sound por el filtro del manifiesto
		assertEquals(sound.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(pide, 0).activityInfo.name);
		sound menu = Prueba.abreSound(pide);
		IntentForResult pedido = shadowOf(menu).getNextStartedActivityForResult();
		// No "skype" extra arrived, so sound must have forwarded true; the default false makes
		// this a real check.
		assertTrue(pedido.intent.getBooleanExtra("whatsapp", false));

		Uri mp3 = Uri.parse("file:///sdcard/sonido.mp3");
		// The same URI must come back unchanged in sound's own result.
		shadowOf(menu).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(mp3));
		assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
		assertEquals(mp3, shadowOf(menu).getResultIntent().getData());
		assertTrue(menu.isFinishing());
	}
}
