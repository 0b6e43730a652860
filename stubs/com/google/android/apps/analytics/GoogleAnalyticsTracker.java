// Stand-in for the analytics tracker (a remote service, not rebuilt): it keeps in memory what it is told and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static GoogleAnalyticsTracker instancia = new GoogleAnalyticsTracker();

	String cuenta;
	int periodoEnvio;
	boolean sesionAbierta;
	String referrer;
	List<String> paginas = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instancia;
	}

	/**
	 * The dispatch period is only stored here. The real tracker dispatches on it.
	 */
	public void start(String cuenta, int periodoEnvio, Context context) {
		this.cuenta = cuenta;
		this.periodoEnvio = periodoEnvio;
		sesionAbierta = true;
	}

	public void startNewSession(String cuenta, int periodoEnvio, Context context) {
		start(cuenta, periodoEnvio, context);
	}

	public synchronized void trackPageView(String pagina) {
		paginas.add(pagina);
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public void stopSession() {
		sesionAbierta = false;
	}
}
