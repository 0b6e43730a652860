package com.lantator.zskypesoundforskype;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.function.BooleanSupplier;

/** Lo que comparten las pruebas: esperar a los hilos de la app, abrir efectos_sonido y grabar. */
class Prueba {

	/** Ejecuta lo que los hilos mandan al hilo principal hasta que se cumple la condición (5 s como mucho). */
	static void espera(BooleanSupplier condicion) throws InterruptedException {
		// Deadline of 5 seconds from now.
		long limite = System.currentTimeMillis() + 5000;
		// Runs work already posted by other threads before the first check.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condicion.getAsBoolean()) {
			// Fails the test instead of looping forever when the condition never holds.
			assertTrue("tiempo agotado", System.currentTimeMillis() < limite);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Abre sound con el intent dado y pulsa su botón de grabar, como el usuario. */
	static sound abreSound(Intent intent) {
		sound menu = Robolectric.buildActivity(sound.class, intent).setup().get();
		menu.findViewById(R.id.boton_grabar_sonido).performClick();
		return menu;
	}

	static efectos_sonido abreEfectos(Intent paraSound) {
		// efectos_sonido gets exactly the intent that sound started, so its extras, such as
		// "whatsapp", come from sound.
		Intent intent = shadowOf(abreSound(paraSound)).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(efectos_sonido.class, intent).setup().get();
	}

	/** Un clic en grabar, el micrófono da las muestras y otro clic, que vuelve con la grabación guardada. */
	static void graba(efectos_sonido efectos, short[] muestras) throws InterruptedException {
		Microfono mic = new Microfono(muestras);
		ShadowAudioRecord.setSource(mic);
		efectos.boton_grabar.performClick();
		// The second click stops only after the microphone has handed over every sample.
		espera(() -> mic.pos >= muestras.length);
		efectos.boton_grabar.performClick();
	}

	static short[] seno(int muestras, double hz) {
		short[] s = new short[muestras];
		// An amplitude of 10000 stays inside the short range. At 440 Hz there are about 100
		// samples per cycle.
		for (int i = 0; i < muestras; i++) s[i] = (short) (10000 * Math.sin(2 * Math.PI * hz * i / utilidades.SAMPLE_RATE));
		return s;
	}

	/** Micrófono que da las muestras de la prueba, a trozos y con pausas, y luego silencio, que tarda como un búfer real. */
	static class Microfono implements ShadowAudioRecord.AudioRecordSource {
		final short[] muestras;
		/**
		 * volatile because the recording thread advances pos while the test thread reads it.
		 */
		volatile int pos;

		Microfono(short[] muestras) {
			this.muestras = muestras;
		}

		@Override
		public int readInShortArray(short[] buffer, int inicio, int cuantos, boolean bloqueante) {
			try {
				// After the samples run out, each empty read takes 50 ms, like a real buffer
				// waiting.
				Thread.sleep(pos < muestras.length ? 5 : 50);
			} catch (InterruptedException e) {
				// An interrupt ends the read with 0 samples.
				return 0;
			}
			// Once every sample has been given, n is 0 and each read returns nothing.
			int n = Math.min(cuantos, muestras.length - pos);
			System.arraycopy(muestras, pos, buffer, inicio, n);
			pos += n;
			return n;
		}
	}
}
