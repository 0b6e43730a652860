package com.lantator.zskypesoundforskype;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Menu activity. It opens efectos_sonido for a result and tells it whether another app asked for a
 * sound.
 */
public class sound extends Activity {

	// El banner de anuncios se comparte con efectos_sonido, que lo pone en su linearlayout_ad
	static View adview;

	LinearLayout linearlayout;
	Button boton_grabar_sonido;
	// true cuando otra app nos ha pedido un sonido (GET_CONTENT): el MP3 se le devuelve
	boolean entrada_por_whatsapp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound);

		// El splash pone "skype" a false; si no viene, nos ha abierto otra app pidiendo un sonido
		entrada_por_whatsapp = getIntent().getBooleanExtra("skype", true);

		// adview is static, so each onCreate replaces the banner that efectos_sonido will take.
		adview = findViewById(R.id.ad);
		// The parent is kept so the banner can be put back after efectos_sonido returns.
		linearlayout = (LinearLayout) adview.getParent();

		boton_grabar_sonido = (Button) findViewById(R.id.boton_grabar_sonido);
		boton_grabar_sonido.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// una vista solo puede tener un padre: efectos_sonido se queda el banner
				linearlayout.removeView(adview);
				Intent intent = new Intent(sound.this, efectos_sonido.class);
				intent.putExtra("whatsapp", entrada_por_whatsapp);
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// efectos_sonido ya ha soltado el banner: vuelve a su sitio
		linearlayout.addView(adview, 0);
		if (resultCode == RESULT_OK) {
			// devolvemos el MP3 a la app que nos lo pidió
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
