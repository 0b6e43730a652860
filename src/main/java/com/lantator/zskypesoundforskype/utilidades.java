package com.lantator.zskypesoundforskype;

/**
 * Constants shared by the whole app.
 */
public class utilidades {

	// Frecuencia de muestreo de toda la app: grabación, reproducción, carriers y MP3.
	// El banco de filtros del Vocoder (bandas hasta unos 4,8 kHz) solo es estable desde unos
	// 22050 Hz, y 44100 Hz es la frecuencia a la que graban todos los dispositivos Android.
	public static final int SAMPLE_RATE = 44100;
}
