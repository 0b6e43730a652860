package com.lantator.zskypesoundforskype;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Codifica el sonido (mono, 16 bits, a utilidades.SAMPLE_RATE) en un fichero MP3 con jump3r,
 * un port a Java de LAME.
 */
public class Encoder {

	short[] sonido;
	File output;
	OutputStream salida;
	// calidad de LAME: de 0 (la mejor) a 9 (la más rápida)
	int preset = LameEncoder.QUALITY_MIDDLE;

	public Encoder(short[] sonido, File output) {
		this.sonido = sonido;
		this.output = output;
	}

	/**
	 * Opens the output file. It must run before encode, which otherwise throws IOException. The
	 * stream stays open until cleanup.
	 */
	public void initialize() throws FileNotFoundException, IOException {
		salida = new BufferedOutputStream(new FileOutputStream(output));
	}

	public void setPreset(int preset) {
		this.preset = preset;
	}

	public void encode() throws IOException {
		if (salida == null) throw new IOException("Encoder sin inicializar: " + output);
		AudioFormat formato = new AudioFormat(utilidades.SAMPLE_RATE, 16, 1, true, false);
		LameEncoder lame = new LameEncoder(formato, LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_MONO, preset, false);

		// PCM de 16 bits little-endian, como lo espera el formato
		byte[] pcm = new byte[sonido.length * 2];
		for (int i = 0; i < sonido.length; i++) {
			// Little-endian: the low byte goes first. For -2 (0xFFFE), this gives 0xFE.
			pcm[i * 2] = (byte) (sonido[i] & 0x00ff);
			// The high byte comes second. For -2 it is 0xFF, because the cast keeps only the low 8
			// bits of the shift.
			pcm[i * 2 + 1] = (byte) (sonido[i] >> 8);
		}
		byte[] mp3 = new byte[lame.getMP3BufferSize()];
		int trozo = lame.getPCMBufferSize();
		// The last chunk may be shorter than trozo, so Math.min keeps the read inside pcm.
		for (int pos = 0; pos < pcm.length; pos += trozo) {
			int len = lame.encodeBuffer(pcm, pos, Math.min(trozo, pcm.length - pos), mp3);
			salida.write(mp3, 0, len);
		}
		// encodeFinish flushes what LAME still holds. Without this call, the end of the sound is
		// missing from the file.
		salida.write(mp3, 0, lame.encodeFinish(mp3));
		lame.close();
	}

	/**
	 * Can be called twice. Once salida is null, encode throws until initialize runs again.
	 */
	public void cleanup() {
		if (salida != null) {
			try {
				salida.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			salida = null;
		}
	}
}
