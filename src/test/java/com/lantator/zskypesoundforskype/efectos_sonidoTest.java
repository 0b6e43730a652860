/*
 * Robolectric tests of efectos_sonido through its widgets and effect methods. Recording is fed by
 * a Prueba.Microfono set as the ShadowAudioRecord source, playback is read back from
 * ShadowAltavoz, and the MP3 written by Aceptar is checked by walking its frame headers. Every
 * test reaches efectos_sonido through sound's record button, so the intent carries the whatsapp
 * extra the way the app sets it.
 */
package com.lantator.zskypesoundforskype;

import static com.lantator.zskypesoundforskype.Prueba.espera;
import static com.lantator.zskypesoundforskype.Prueba.seno;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAltavoz.class)
public class efectos_sonidoTest {

	/**
	 * With pideOtraApp the intent carries no "skype" extra, so sound forwards whatsapp as true;
	 * otherwise it is opened the way the splash opens it, with "skype" false.
	 */
	static efectos_sonido abre(boolean pideOtraApp) {
		Intent intent = pideOtraApp ? new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*")
				: new Intent(RuntimeEnvironment.getApplication(), sound.class).putExtra("skype", false);
		return Prueba.abreEfectos(intent);
	}

	@Test
	public void grabaLoDelMicrofonoMientrasElBotonParpadea() throws Exception {
		efectos_sonido efectos = abre(false);
		short[] muestras = seno(8820, 440);
		Prueba.Microfono mic = new Prueba.Microfono(muestras);
		ShadowAudioRecord.setSource(mic);
		efectos.boton_grabar.performClick();

		// el botón alterna entre boton_parar y boton_vacio mientras graba
		Set<Integer> vistos = new HashSet<Integer>();
		// Each poll records the button's current background, so the wait ends only after both
		// blink drawables have been seen and the microphone is drained, or fails after five
		// seconds.
		espera(() -> {
			Drawable fondo = efectos.boton_grabar.getBackground();
			vistos.add(shadowOf(fondo).getCreatedFromResId());
			return vistos.contains(R.drawable.boton_parar) && vistos.contains(R.drawable.boton_vacio) && mic.pos == muestras.length;
		});
		// While recording, neither Test nor Aceptar may be pressed.
		assertTrue(!efectos.boton_test.isEnabled() && !efectos.boton_aceptar.isEnabled());

		// al volver el clic de parar, la grabación ya está guardada: Test o Aceptar pueden usarla
		efectos.boton_grabar.performClick();
		// After its samples the microphone returns 0 per read, so the recording must equal the
		// sine exactly, with no trailing silence.
		assertArrayEquals(muestras, efectos.grabacion_original);
		assertTrue(efectos.boton_test.isEnabled() && efectos.boton_aceptar.isEnabled() && efectos.boton_guardar.isEnabled());
	}

	@Test
	public void testReproduceTodoElEfecto() throws Exception {
		efectos_sonido efectos = abre(false);
		Prueba.graba(efectos, seno(4410, 300));
		efectos.checkbox_eco.setChecked(true);
		efectos.checkbox_lento.setChecked(true);
		efectos.boton_test.performClick();
		espera(() -> efectos.audioTrack != null && efectos.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);

		ShadowAltavoz altavoz = Shadow.extract(efectos.audioTrack);
		// All of the effect reached the speaker, so the track must be sized to hold the whole
		// effect; a smaller buffer would truncate escrito.
		assertArrayEquals(efectos.grabacion_efecto, altavoz.escrito);
		// With both boxes checked the effect is echo first, then slowed.
		assertEquals(efectos.Lento(efectos.Echo(efectos.grabacion_original)).length, altavoz.escrito.length);
	}

	/** El MP3 que hace Aceptar, en la carpeta de la app en el almacenamiento externo. */
	static File mp3() {
		return new File(Environment.getExternalStorageDirectory(), "exampledev/Z-SkypeSound/sound-zskypesound.mp3");
	}

	/** Busca cabeceras de trama MP3 y comprueba que son MPEG-1 Layer III, 44,1 kHz, mono; devuelve cuántas hay. */
	static int tramasMp3(byte[] mp3) {
		int tramas = 0;
		for (int i = 0; i + 3 < mp3.length; i++) {
			// A byte of 0xFF followed by the top three bits set marks a possible frame header.
			if ((mp3[i] & 0xFF) == 0xFF && (mp3[i + 1] & 0xE0) == 0xE0) {
				assertEquals("MPEG-1 Layer III", 0xFA, mp3[i + 1] & 0xFE);
				assertEquals("44,1 kHz", 0, mp3[i + 2] & 0x0C);
				assertEquals("mono", 0xC0, mp3[i + 3] & 0xC0);
				int kbps = new int[] { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }[(mp3[i + 2] & 0xF0) >> 4];
				// sin tasa (formato libre) no se sabe dónde acaba la trama, y el bucle no avanzaría
				assertTrue("tasa de bits", kbps > 0);
				// Jumps to the next header: a Layer III frame at 44.1 kHz is 144000 × kbps / 44100
				// bytes plus the padding bit, so 128 kbps gives 417 or 418; the minus one offsets
				// the loop's own i++.
				i += 144000 * kbps / 44100 + ((mp3[i + 2] & 0x02) >> 1) - 1;
				tramas++;
			}
		}
		return tramas;
	}

	@Test
	public void aceptarHaceElMp3YLoComparte() throws Exception {
		efectos_sonido efectos = abre(false);
		File mp3 = mp3();
		int[] tramas = new int[2];
		for (int vez = 0; vez < 2; vez++) {
			// The first round records 22050 samples (half a second) and the second 88200 (two
			// seconds), both written to the same file.
			Prueba.graba(efectos, seno(22050 * (1 + 3 * vez), 440));
			efectos.boton_aceptar.performClick();
			tramas[vez] = tramasMp3(Files.readAllBytes(mp3.toPath()));
		}
		// cada trama lleva 1152 muestras: el fichero crece con la grabación
		assertTrue(tramas[0] >= 22050 / 1152 && tramas[1] >= 4 * 22050 / 1152);

		Intent selector = shadowOf(efectos).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("audio/mp3", envio.getType());
		// The shared stream is the very file that was just checked.
		assertEquals(mp3, new File(((Uri) envio.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		assertEquals(efectos.getString(R.string.subject), envio.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(efectos.getString(R.string.cuerpo), envio.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aceptarDevuelveElMp3ALaAppQueLoPide() throws Exception {
		// Here Aceptar must finish with RESULT_OK and hand the MP3 back by URI instead of opening
		// the chooser.
		efectos_sonido efectos = abre(true);
		Prueba.graba(efectos, seno(4410, 440));
		efectos.boton_aceptar.performClick();

		File mp3 = mp3();
		assertTrue(efectos.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(efectos).getResultCode());
		assertEquals(mp3, new File(shadowOf(efectos).getResultIntent().getData().getPath()));
		assertTrue(tramasMp3(Files.readAllBytes(mp3.toPath())) > 0);
	}

	@Test
	public void reglasDeLosEfectos() {
		efectos_sonido efectos = abre(false);
		// Eco: cuatro retardos de 300 ms más, y 0,3 del sonido un retardo después (y 0,09 dos después)
		short[] impulso = new short[100];
		impulso[0] = 10000;
		short[] eco = efectos.Echo(impulso);
		// 44 samples per millisecond at 44.1 kHz, so 300 ms is 13200 samples and the echoed
		// impulse is 100 + 52800 = 52900 long.
		int retardo = 44 * 300;
		assertEquals(100 + 4 * retardo, eco.length);
		assertEquals(10000, eco[0]);
		assertEquals(3000, eco[retardo]);
		assertEquals(900, eco[2 * retardo]);

		assertArrayEquals(new short[] { 3, 2, 1 }, efectos.Reverse(new short[] { 1, 2, 3 }));
		// These pin the output lengths for these inputs: 13000 samples sped up and 7000 slowed
		// down both give 10000.
		assertEquals(10000, efectos.Rapido(new short[13000]).length);
		assertEquals(10000, efectos.Lento(new short[7000]).length);
	}

	/**
	 * True on the first non-zero sample; an empty array counts as silent.
	 */
	static boolean suena(short[] sonido) {
		for (short s : sonido) if (s != 0) return true;
		return false;
	}

	@Test
	public void losVocoderDanSonidoDeLaMismaLongitud() {
		efectos_sonido efectos = abre(false);
		// Half a second of a 200 Hz tone as the voice; each vocoder effect must keep its length
		// and not come out silent.
		short[] voz = seno(22050, 200);
		short[][] salidas = { efectos.Exorcista(voz), efectos.Robot1(voz), efectos.Robot2(voz) };
		for (short[] salida : salidas) {
			assertEquals(voz.length, salida.length);
			assertTrue(suena(salida));
		}
	}

	@Test
	public void losCarrierSeLeenDelWavMuestraAMuestra() throws Exception {
		efectos_sonido efectos = abre(false);
		int[] carriers = { R.raw.carrier_exorcista, R.raw.carrier_ultratumba, R.raw.carrier_robot1, R.raw.carrier_robot2 };
		for (int id : carriers) {
			// PCM de 16 bits little-endian tras la cabecera de 44 bytes
			byte[] wav = efectos.getResources().openRawResource(id).readAllBytes();
			// Skips the 44-byte WAV header and reads the rest as little-endian 16-bit samples.
			ShortBuffer pcm = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
			short[] carrier = efectos.LoadCarrier(id);
			// Only as many samples as LoadCarrier returned are compared, so a carrier longer than
			// the WAV data would make get throw.
			short[] esperado = new short[carrier.length];
			pcm.get(esperado);
			assertArrayEquals(esperado, carrier);
		}
	}

	@Test
	public void ultratumbaSuenaConUnaGrabacionMasCortaQueSuCarrier() {
		efectos_sonido efectos = abre(false);
		// A tenth of a second, shorter than the carrier; the output keeps the recording's length.
		short[] corta = seno(4410, 200);
		short[] salida = efectos.Ultratumba(corta);
		assertEquals(4410, salida.length);
		assertTrue(suena(salida));
	}
}
