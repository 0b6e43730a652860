/*
 * Captures what the app plays under Robolectric: each native short write to an AudioTrack is
 * appended to escrito, capped at the track's buffer size.
 */
package com.lantator.zskypesoundforskype;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Stand-in for the speaker: keeps the short samples written to a track, up to its capacity. */
@Implements(AudioTrack.class)
public class ShadowAltavoz extends ShadowAudioTrack {

	@RealObject AudioTrack pista;
	short[] escrito = new short[0];

	@Implementation
	protected int native_write_short(short[] datos, int inicio, int cuantos, int formato, boolean bloqueante) {
		int capacidad = (Integer) ReflectionHelpers.getField(pista, "mNativeBufferSizeInBytes") / 2;
		// Capacity counts shorts, two bytes each; with 1800 kept of 2000 and 500 offered, n is
		// 200, and a full track returns 0.
		int n = Math.min(cuantos, capacidad - escrito.length);
		short[] nuevo = Arrays.copyOf(escrito, escrito.length + n);
		System.arraycopy(datos, inicio, nuevo, escrito.length, n);
		escrito = nuevo;
		return n;
	}
}
