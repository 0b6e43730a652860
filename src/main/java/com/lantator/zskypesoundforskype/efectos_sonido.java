/*
 * An Android screen that records mono 16-bit PCM from the microphone, applies the voice effects
 * ticked in the checkboxes, plays the result and encodes it to MP3 to return or share. The first
 * press of the record button starts Record on a worker thread and a BotonThread that blinks the
 * button through handlergrabar; the second press clears estamos_grabando, joins the recorder and
 * enables the other buttons only when grabacion_original was loaded. Any change of checkbox sets
 * generar, and PlayThread or the accept button then rebuild grabacion_efecto through GeneraEfecto
 * before playing it or handing it to Encoder. All files live in dirname under external storage.
 */
package com.lantator.zskypesoundforskype;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AmrInputStream;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class efectos_sonido extends Activity {

	private static String TAG="**************** Z-SkypeSound efectos_sonido";

	/**
	 * Static-mode track for the last playback; it is stopped and released before a new recording,
	 * before each new playback and in onDestroy.
	 */
	AudioTrack audioTrack = null;
	boolean entrada_por_whatsapp;
	/**
	 * Samples read back from the temporary PCM file once recording stops; null after a failed
	 * recording, which keeps test, accept and save disabled.
	 */
	short[] 	grabacion_original;
	/**
	 * Output of GeneraEfecto, consumed by PlayThread and by Encoder in ClickAceptar.
	 */
	short[] 	grabacion_efecto;
	short[] 	grabacion_tmp;
	/**
	 * True while grabacion_efecto may not match the current recording and checkboxes; set by every
	 * checkbox and by each recording, cleared only after PlayThread has played the rebuilt sound.
	 */
	boolean generar=true;

	String struri;

	Button boton_grabar;
	Button boton_test;
	Button boton_guardar;
	Button boton_aceptar;
	CheckBox checkbox_eco;
	CheckBox checkbox_reverse;
	CheckBox checkbox_exorcista;
	CheckBox checkbox_ultratumba;
	CheckBox checkbox_robot1;
	CheckBox checkbox_robot2;
	CheckBox checkbox_rapido;
	CheckBox checkbox_lento;
	LinearLayout linearlayout;

	int 	channelConfiguration;
	int 	audioEncoding;
	int 	frequency;
	Uri 	uri = null;
	Context	mcontext;
	/**
	 * Volatile because the UI thread writes it while Record and BotonThread poll it; clearing it
	 * ends both loops.
	 */
	volatile boolean estamos_grabando=false;
	Thread	gravar;
	boolean tenemos_sonido=false;
	MediaPlayer snd;
	File	dir;
	String  dirname;
	String	filenameefectos;
	String	filenametmp;
	String	filenameefectosmp3;
	GoogleAnalyticsTracker tracker;
	/**
	 * Passed to Encoder.setPreset before each encode.
	 */
	private int lamePreset;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		// The shared ad view is detached before finishing so it has no parent left when another
		// layout adds it; RESULT_CANCELED tells the caller no file came back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			linearlayout.removeView(sound.adview);
			setResult(Activity.RESULT_CANCELED);
			finish();
		} 
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.efectos_sonido);

		Intent intent = getIntent();	
		// getExtras() must not return null here, so the caller has to start this screen with
		// extras; a missing "whatsapp" key reads as false.
		entrada_por_whatsapp = intent.getExtras().getBoolean("whatsapp");

		mcontext = this;

		// These three values are shared by AudioRecord, AudioTrack and the echo delay arithmetic,
		// so the recording and every effect assume the same rate and sample format.
		frequency = utilidades.SAMPLE_RATE;
		channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

		// las teclas de volumen controlan el stream de música
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// AdMob
		linearlayout = (LinearLayout) findViewById(R.id.linearlayout_ad);
		LayoutParams lllp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		sound.adview.setLayoutParams(lllp);
		// Index 0 puts the ad first in the layout; every exit path removes it again.
		linearlayout.addView(sound.adview, 0);

		// obtenemos el alto y ancho de la pantalla del dispositivo
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Analitytics
		tracker = GoogleAnalyticsTracker.getInstance();
		// The session stays open until onDestroy, and GeneraEfecto logs one page view for each
		// effect applied.
		tracker.startNewSession("UA-XXXXXXXX-X", 20, this);
		tracker.trackPageView("EFECTOS SONIDO");

		boton_grabar=(Button) findViewById(R.id.boton_grabar);
		boton_grabar.setOnClickListener(ClickGrabar);

		boton_test=(Button) findViewById(R.id.boton_test);
		boton_test.setOnClickListener(ClickTest);	
		// Test, accept and save stay disabled until the stop press confirms that
		// grabacion_original holds a recording.
		boton_test.setEnabled(false);

		boton_aceptar=(Button) findViewById(R.id.boton_aceptar);
		boton_aceptar.setOnClickListener(ClickAceptar);
		boton_aceptar.setEnabled(false);

		boton_guardar=(Button) findViewById(R.id.boton_guardar);
		boton_guardar.setOnClickListener(ClickGuardar);
		boton_guardar.setEnabled(false);

		checkbox_eco=(CheckBox) findViewById(R.id.efecto_eco);
		checkbox_reverse=(CheckBox) findViewById(R.id.efecto_reverse);
		checkbox_exorcista=(CheckBox) findViewById(R.id.efecto_exorcista);
		checkbox_ultratumba=(CheckBox) findViewById(R.id.efecto_ultratumba);
		checkbox_robot1=(CheckBox) findViewById(R.id.efecto_robot1);
		checkbox_robot2=(CheckBox) findViewById(R.id.efecto_robot2);
		checkbox_rapido=(CheckBox) findViewById(R.id.efecto_rapido);
		checkbox_lento=(CheckBox) findViewById(R.id.efecto_lento);

		// Each listener only marks the effect as stale; the work happens later in PlayThread or
		// ClickAceptar.
		checkbox_eco.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				generar=true;
			}
		});
		checkbox_reverse.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				generar=true;
			}
		});
		checkbox_exorcista.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				generar=true;
			}
		});
		checkbox_ultratumba.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				generar=true;
			}
		});
		checkbox_robot1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				generar=true;
			}
		});
		checkbox_robot2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				generar=true;
			}
		});
		checkbox_rapido.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				generar=true;
			}
		});
		checkbox_lento.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				generar=true;
			}
		});

		// Leftover AMR, PCM and MP3 files from an earlier session are deleted, so nothing old can
		// be played or shared before a new recording.
		dirname="/exampledev/Z-SkypeSound";
		filenameefectos="sound-zskypesound.amr";
		filenametmp="sound-zskypesound-tmp.pcm";
		filenameefectosmp3="sound-zskypesound.mp3";
		dir = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+dirname+"/" );
		dir.mkdirs();
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+dirname+"/" + filenameefectos);
		if (file.exists()) file.delete();	
		file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+dirname+"/" + filenametmp);
		if (file.exists()) file.delete();
		file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+dirname+"/" + filenameefectosmp3);
		if (file.exists()) file.delete();
		
		// Seleccionamos el preset del encoder
		lamePreset=3;	
	}

	private OnClickListener ClickGrabar = new OnClickListener() {		   
		// Toggles between starting and stopping a recording on the state of estamos_grabando.
		public void onClick(View v) {
			if (!estamos_grabando) {
				generar=true;
				// Playback is stopped first so the speaker is not playing while the microphone
				// records.
				if (audioTrack!=null) {
					audioTrack.stop();
					audioTrack.release();  	// liberamos el audiotrack
					audioTrack=null;
				}
				// grabamos audio
				estamos_grabando=true;
				// Record blocks in a read loop until estamos_grabando turns false, so it cannot
				// run on the UI thread.
				gravar = new Thread(new Runnable(){
					public void run(){
						Record(filenametmp);					
					}
				});
				gravar.start();
				BotonThread boton=new BotonThread(handlergrabar);
				boton.start();
			} 
			else {

				estamos_grabando=false;
				// esperamos a que el hilo de grabación guarde grabacion_original (null si falló)
				try {
					// join makes the grabacion_original written by the recording thread visible
					// here; without it the check below could see the previous recording or null.
					gravar.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Restores the normal icon, since the blinking may have left either alternate
				// drawable on the button.
				boton_grabar.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_grabar));
				tenemos_sonido=grabacion_original!=null;		
				boton_test.setEnabled(tenemos_sonido);
				boton_aceptar.setEnabled(tenemos_sonido);
				boton_guardar.setEnabled(tenemos_sonido);						
			}
		}
	};

	private OnClickListener ClickTest = new OnClickListener() {		   
		public void onClick(View v) {
			// Playback and any rebuild of the effect run off the UI thread; handlerplay disables
			// the buttons while that happens.
			PlayThread play=new PlayThread(handlerplay);
			play.start();
		}
	};

	private OnClickListener ClickAceptar = new OnClickListener() {
		private Encoder lame;
		File output;
		int errorCode;
		
		// Builds the MP3 synchronously on the UI thread and then either returns it to the caller
		// or opens a share chooser.
		public void onClick(View v) {
			// The flag is left set afterwards, because only PlayThread clears it.
			if(generar) GeneraEfecto();
		
			ProgressBar progressbarwidget;
			progressbarwidget=(ProgressBar) findViewById(R.id.progress_bar);
			progressbarwidget.setVisibility(View.VISIBLE);
			
			output=new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+dirname+"/" + filenameefectosmp3);
			lame = new Encoder(grabacion_efecto, output);
			// 0 means success and 1 means any failure in initialize, setPreset or encode.
			errorCode = 0;
			try {
				lame.initialize();
				lame.setPreset(lamePreset);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				errorCode = 1;
			} catch (IOException e) {
				e.printStackTrace();
				errorCode = 1;
			}
			// If initialize failed, nothing is encoded.
			if (errorCode == 0) {
				try {
					lame.encode();
				} catch (IOException e) {
					e.printStackTrace();
					errorCode = 1;
				}
			} 
			// cleanup runs whether or not encoding succeeded.
			lame.cleanup();
			// sin MP3 no hay nada que devolver ni compartir
			if (errorCode != 0) {
				progressbarwidget.setVisibility(View.INVISIBLE);
				return;
			}

			// When opened for a result, the MP3's file URI goes back to the caller and the screen
			// closes; otherwise the same URI is offered through ACTION_SEND.
			if (entrada_por_whatsapp) {
				Intent data=new Intent();
				data.setData(Uri.parse("file:///" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+dirname+"/" + filenameefectosmp3));
				setResult(RESULT_OK, data);
				linearlayout.removeView(sound.adview);
				finish();
			}
			else {
				Intent intent = new Intent(Intent.ACTION_SEND);	
				intent.putExtra(Intent.EXTRA_SUBJECT,mcontext.getString(R.string.subject));
				intent.putExtra(Intent.EXTRA_TEXT,mcontext.getString(R.string.cuerpo));
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+dirname+"/" + filenameefectosmp3));
				intent.setType("audio/mp3");
				progressbarwidget.setVisibility(View.INVISIBLE);		
				startActivity(Intent.createChooser(intent, mcontext.getString(R.string.mensaje_compartir)));
			}
		}
	};

	private OnClickListener ClickGuardar = new OnClickListener() {		    
		public void onClick(View v) {
		}
	};

	// Comunicación del thread con el thread principal de la UI
	// handlerplay es exclusivamente para el PlayThread y sirve para cambiar los botones de
	// estado
	Handler handlerplay = new Handler() {
		// "accion" holds a View visibility constant that is applied directly to the progress bar;
		// VISIBLE also disables all four buttons, and any other value enables them again.
		public void handleMessage(Message m) {
			int accion=m.getData().getInt("accion");
			ProgressBar progressbarwidget;

			progressbarwidget=(ProgressBar) findViewById(R.id.progress_bar);
			progressbarwidget.setVisibility(accion);
			if (accion==View.VISIBLE) {
				boton_grabar.setEnabled(false);
				boton_test.setEnabled(false);
				boton_aceptar.setEnabled(false);
				boton_guardar.setEnabled(false);
			}
			else {
				boton_grabar.setEnabled(true);
				boton_test.setEnabled(true);
				boton_aceptar.setEnabled(true);
				boton_guardar.setEnabled(true);
			}
		}
	};


	// Thread que genera los efectos y reproduce el sonido
	private class PlayThread extends Thread {
		Handler mHandler;
		Message msg1, msg2;
		Bundle b1, b2;

		PlayThread (Handler h) {
			mHandler = h;
		}	
		@Override
		public void run () {
			b1 = new Bundle();		
			b2 = new Bundle();		
			msg1 = mHandler.obtainMessage();
			msg2 = mHandler.obtainMessage();


			if (grabacion_original!=null) {
				// The effect is rebuilt only when stale; if it is current, the same
				// grabacion_efecto is simply replayed.
				if (generar) {
					// generamos el audio
					// ponemos el progressbar en visible
					b1.putInt("accion", View.VISIBLE);
					msg1.setData(b1);
					mHandler.sendMessage(msg1);
					
					// Runs on this worker thread; the buttons were disabled so the arrays cannot
					// be replaced from the UI meanwhile.
					GeneraEfecto();
					
					// ponemos el progressbar en invisible
					b2.putInt("accion", View.INVISIBLE);
					msg2.setData(b2);
					mHandler.sendMessage(msg2);		
				}
				if (audioTrack!=null) {
					audioTrack.stop();
					audioTrack.release();
					audioTrack=null;
				}
				// Static mode needs the buffer size in bytes, which is two per 16-bit sample, so
				// 48,000 samples need 96,000 bytes; the data must be written before play().
				audioTrack= new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfiguration, audioEncoding, grabacion_efecto.length*2, AudioTrack.MODE_STATIC);
				audioTrack.write(grabacion_efecto, 0, grabacion_efecto.length);
				audioTrack.play();
				// The effect now matches the checkboxes, so the next test replays it without
				// rebuilding.
				generar=false;
			}
			else {
				Log.d(TAG,"NO HAY GRABACION ORIGINAL");
			}			
		}
	}

	Handler handlergrabar = new Handler() {
		// BotonThread alternates the flag; false shows the stop icon and true shows the empty
		// icon.
		public void handleMessage(Message m) {
			boolean accion=m.getData().getBoolean("accion");
			if (accion==false) boton_grabar.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_parar));
			else boton_grabar.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_vacio));
		}
	};

	/**
	 * Polls every 100 ms while recording and flips the flag once more than 500 ms have passed, so
	 * after steps of 100, 200, …, 600 ms the first flip comes at about 600 ms; the first message
	 * sends false.
	 */
	private class BotonThread extends Thread {
		Handler mHandler;
		Message msg1, msg2;
		Bundle b1, b2;   

		Date time_hoy;
		long  milis_ahora;
		long  milis_antes;
		boolean cuadrado;

		BotonThread (Handler h) {
			mHandler = h;
		}	
		@Override
		public void run () {
			time_hoy = new Date();
			milis_ahora = time_hoy.getTime();
			milis_antes = milis_ahora;
			cuadrado = true;

			while (estamos_grabando) {
				time_hoy = new Date();
				milis_ahora = time_hoy.getTime();
				Log.d(TAG,"ahora="+milis_ahora +" antes="+ milis_antes +" diferencia="+ (milis_ahora-milis_antes) );
				// cada 500 milis cambiamos el icono del botón
				if (milis_ahora-milis_antes>500) {
					// Inverts cuadrado and sends the new value on a fresh Message, since a sent
					// one cannot be reused.
					if (cuadrado==false) cuadrado = true;
					else cuadrado = false;
					b1 = new Bundle();		
					msg1 = mHandler.obtainMessage();
					b1.putBoolean("accion", cuadrado);
					msg1.setData(b1);
					mHandler.sendMessage(msg1);
					milis_antes = milis_ahora;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Looks up the DATA column for a content URI and returns its value from the first row; the
	 * query has to return at least one row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);         
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}


	@Override
	protected void onDestroy() {
		linearlayout.removeView(sound.adview);
		super.onDestroy();
		if (tracker!=null) tracker.stopSession();
		if (audioTrack!=null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack=null;
		}	
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+dirname+"/" + filenameefectos);
		if (file.exists()) file.delete();
		file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+dirname+"/" + filenametmp);
		if (file.exists()) file.delete();		
	}

	protected void onPause () {	
		super.onPause();
	}

	protected void onResume () {
		super.onResume();	
	}

	/**
	 * Copies the content behind a URI into filename under dirname and returns that file's URI, or
	 * null when reading or writing fails or external storage is not mounted.
	 */
	public Uri saveas(Uri sonido, String filename) {

		Uri uri=null;
		File soundfile=null;

		byte [] buffer;

		try {      
			ContentResolver cr = getContentResolver();
			InputStream fIn=cr.openInputStream(sonido);		
			// The content is read to its end, as available() may not give its whole size.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte x[] = new byte[1024];
			int len;
			while ((len = fIn.read(x)) > 0) bytes.write(x, 0, len);
			buffer = bytes.toByteArray();
			fIn.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			return uri;
		}

		// create directory if it does not exist
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
			File base = Environment.getExternalStorageDirectory();
			// dirname already begins with a separator, so it is appended to the base path
			// directly.
			File f = new File(base.getAbsolutePath()+dirname );
			f.mkdirs();
			soundfile = new File(f , filename);
			// Deletes any earlier file of the same name so the new bytes replace it completely.
			soundfile.delete();
			FileOutputStream save;
			try {
				save = new FileOutputStream(soundfile);
				save.write(buffer); 
				save.flush();
				save.close(); 
			} catch (FileNotFoundException e) {        
				e.printStackTrace();
				return uri;
			} catch (IOException e) {
				e.printStackTrace();
				return uri;
			}
			uri = Uri.fromFile(soundfile);
		}
		return uri;  
	}

	// Grabación
	public void Record(String filename){
		// A new recording makes any existing effect stale.
		generar =true;
		File recordingFile;
		recordingFile=new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+dirname+"/" + filename);
		if (recordingFile.exists()) recordingFile.delete();
		try {
			recordingFile.createNewFile();
		} catch (IOException e) {
			// This throw happens outside the catch below, so it ends the recording thread with
			// grabacion_original unchanged.
			throw new IllegalStateException("Failed to create "+ recordingFile.toString());
		}
		AudioRecord audioRecord = null;
		DataOutputStream dos = null;
		try {
			OutputStream os = new FileOutputStream(recordingFile);		
			BufferedOutputStream bos = new BufferedOutputStream(os);		
			dos = new DataOutputStream(bos);
			int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
			// The recorder gets twice the minimum buffer so that it has headroom between reads.
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize * 2);
			short[] buffer=new short [bufferSize];
			audioRecord.setPositionNotificationPeriod(100);
			audioRecord.startRecording();

			while(estamos_grabando) {
				// The returned count is in shorts; a negative error code makes the for loop write
				// nothing.
				int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
				// writeShort stores each sample big-endian, which is the order in which readShort
				// in LeeSonidoRaw reads it back.
				for(int i = 0; i < bufferReadResult; i++) dos.writeShort(buffer[i]);
			}
			audioRecord.stop();
			audioRecord.release();
			// Closing flushes the buffered stream, so the whole recording is on disk before it is
			// read back.
			dos.close();

			grabacion_original=LeeSonidoRaw(filename);

		} catch (Throwable t) {
			// sin micrófono o sin poder escribir no hay grabación, y se suelta lo abierto
			Log.e(TAG, "Error al grabar", t);
			grabacion_original=null;
			if (audioRecord!=null) audioRecord.release();
			if (dos!=null) try { dos.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	public short[] LeeSonidoRaw(String filename) {

		File file_input = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+dirname+"/" + filename);
		short[] music=new short[(int) (file_input.length()/2)];
		InputStream is;
		BufferedInputStream bis;
		DataInputStream dis;

		try {
			is = new FileInputStream(file_input);
			bis = new BufferedInputStream(is);
			dis = new DataInputStream(bis);
			int i = 0;
			while (dis.available() > 0){
				music[i] = dis.readShort();
				i++;
			}
			dis.close();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return music;
	}
	
	/**
	 * Copies element by element and returns null for null input; GeneraEfecto relies on it so that
	 * no effect ever writes into grabacion_original.
	 */
	public short[] DupShortArray(short[] src) {
		short[] tmp=null;
		if (src!=null) {
			tmp= new short[src.length];
			for (int i=0; i<src.length;i++) tmp[i]=src[i];
		}
		return tmp;
	}

	
	
	public void ConvierteAmr(short[] sonido, String filename) {

		float resample=utilidades.SAMPLE_RATE/8000f;
		float longitud=(8000f*sonido.length)/utilidades.SAMPLE_RATE;
		short[] sonidotmp;
		int i=0;
		float cont=0; 
		
		sonidotmp=new short[(int) (longitud)];
		
		while (cont<sonido.length) {
			// The float index can yield one step more than the array holds, so writes past the end
			// are skipped.
			if (i<sonidotmp.length) sonidotmp[i]=sonido[(int)cont];
			cont=cont+resample;
			i++;
		}

		byte[] sonidob;
		sonidob=new byte[sonidotmp.length*2];
		// Each sample is split into two bytes with the low byte first, so 0x1234 becomes 0x34,
		// 0x12.
		for (i=0;i<sonidotmp.length*2;i=i+2) {
			sonidob[i+1]=(byte) (sonidotmp[i/2] >> 8);
			sonidob[i]= (byte) (sonidotmp[i/2] & 0x00ff);
		}
		try {

			InputStream inStream = new ByteArrayInputStream(sonidob);
			AmrInputStream  aStream = new AmrInputStream(inStream);

			File fileamr=new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+dirname+"/" + filename);
			fileamr.createNewFile();
			OutputStream out = new FileOutputStream(fileamr);
			// la cabecera del Amr 
			out.write('#');
			out.write('!');
			out.write('A');
			out.write('M');
			out.write('R');
			out.write('\n');
			byte x[] = new byte[1024];
			int len;
			while ((len = aStream.read(x)) > 0)  out.write(x,0, len);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void GeneraEfecto() {
		// Always starts from a fresh copy of the original, so rebuilding never stacks effects
		// twice. Effects apply in the fixed order eco, reverse, exorcista, ultratumba, robot1,
		// robot2, rapido, lento, and each one receives a copy of the previous output; with eco and
		// reverse both ticked, the echo tail ends up at the start.
		if (grabacion_original!=null) {
			grabacion_efecto=DupShortArray(grabacion_original);

			// se aplican todos los efectos seleccionados
			if (checkbox_eco.isChecked()) {
				grabacion_tmp=DupShortArray(grabacion_efecto);
				grabacion_efecto=Echo(grabacion_tmp);
				tracker.trackPageView("EFECTO eco");
			}
			if (checkbox_reverse.isChecked()) {
				grabacion_tmp=DupShortArray(grabacion_efecto);
				grabacion_efecto=Reverse(grabacion_tmp);
				tracker.trackPageView("EFECTO reverse");
			}
			if (checkbox_exorcista.isChecked()) {
				grabacion_tmp=DupShortArray(grabacion_efecto);
				grabacion_efecto=Exorcista(grabacion_tmp);
				tracker.trackPageView("EFECTO exorcista");
			}
			if (checkbox_ultratumba.isChecked()) {
				grabacion_tmp=DupShortArray(grabacion_efecto);
				grabacion_efecto=Ultratumba(grabacion_tmp);
				tracker.trackPageView("EFECTO ultratumba");
			}
			if (checkbox_robot1.isChecked()) {
				grabacion_tmp=DupShortArray(grabacion_efecto);
				grabacion_efecto=Robot1(grabacion_tmp);
				tracker.trackPageView("EFECTO robot1");
			}
			if (checkbox_robot2.isChecked()) {
				grabacion_tmp=DupShortArray(grabacion_efecto);
				grabacion_efecto=Robot2(grabacion_tmp);
				tracker.trackPageView("EFECTO robot2");
			}
			if (checkbox_rapido.isChecked()) {
				grabacion_tmp=DupShortArray(grabacion_efecto);
				grabacion_efecto=Rapido(grabacion_tmp);	
				tracker.trackPageView("EFECTO rapido");
			}
			if (checkbox_lento.isChecked()) {
				grabacion_tmp=DupShortArray(grabacion_efecto);
				grabacion_efecto=Lento(grabacion_tmp);
				tracker.trackPageView("EFECTO lento");
			}
		}
		else {
			Log.d(TAG,"NO HAY GRABACION ORIGINAL");
		}
	}
	
	/**
	 * Adds a feedback echo 300 ms late that decays to 0.3 of its level.
	 */
	public short[] Echo(short[] sound) {

		final int delay = 300;
		final float decay = 0.3f;
		short[] effect = null;
		// The integer division happens first, so at 44,100 Hz this gives 44 × 300 = 13,200 samples
		// rather than 13,230.
		final int samples = (frequency/1000) * delay;

		if (sound!=null) {
			// Four delays of silence are appended so that the decaying tail has room after the end
			// of the voice.
			effect = new short[sound.length + samples * 4];

			for (int i=0;i<sound.length;i++) effect[i] = sound[i];
			for (int i=sound.length;i<effect.length;i++) effect[i] = 0;
			for (int i = samples; i<effect.length; i++) {
				// effect[i - samples] has already been updated, so each repeat feeds the next one:
				// the levels go 0.3, 0.09, 0.027 and so on.
				float tmp = effect[i] + effect[i - samples] * decay;
				// Clamping before the cast stops loud sums from wrapping round to the opposite
				// sign.
				if (tmp > 32767.0f) tmp = 32767.0f;
				if (tmp < -32768.0f) tmp = -32768.0f;
				effect[i] = (short) tmp;
			}
		}
		return effect;
	}

	public short[] Reverse(short[] sound) {
		short[] effect = null;
		if (sound!=null) {
			effect = new short[sound.length];
			// Mirrors the indices, so with length 4, sample 0 lands at position 3.
			for (int i=0; i<sound.length;i++) effect[sound.length-1-i]=sound[i];
		}
		return effect;
	}

	public short[] Exorcista(short[] sound) {
		short[] effect = null;
		if (sound!=null) {		
			// Vocodes the recording against the exorcista WAV, with the recording as the first
			// argument.
			short[] carrier=LoadCarrier(R.raw.carrier_exorcista);		
			Vocoder vocoder=new Vocoder();
			effect=vocoder.process(sound, carrier);
		}
		return effect;
	}
	
	public short[] Ultratumba (short[] sound) {
		short[] effect = null;
		 
		if (sound!=null) {	
			int pos=0;
			// The carrier is stretched to the recording's length by wrapping round: a 3-sample
			// carrier over 7 samples reads indices 0, 1, 2, 0, 1, 2, 0.
			short[] carrier=new short[sound.length];
			// el carrier va en bucle para que siempre sea de la misma longitud que el sonido que le pasamos
			short[] carriertmp=LoadCarrier(R.raw.carrier_ultratumba);
				for(int i = 0; i < carrier.length; i++) {
					carrier[i]=carriertmp[pos];
					pos++;
					if (pos>=carriertmp.length) pos=0;
				}
			Vocoder vocoder=new Vocoder();
			// Here the tiled carrier is passed first and the recording second, the reverse of the
			// order used by the other vocoder effects.
			effect=vocoder.process(carrier, sound);
		}
		return effect;
	}

	public short[] Robot1 (short[] sound) {
		short[] effect = null;
		 
		if (sound!=null) {		
			short[] carrier=LoadCarrier(R.raw.carrier_robot1);
			Vocoder vocoder=new Vocoder();
			effect=vocoder.process(sound, carrier);
		}
		return effect;
	}
	
	public short[] Robot2 (short[] sound) {
		short[] effect = null;

		if (sound!=null) {		
			short[] carrier=LoadCarrier(R.raw.carrier_robot2);
			Vocoder vocoder=new Vocoder();
			effect=vocoder.process(sound, carrier);
		}
		return effect;
	}
	
	/**
	 * Shortens the sound by 1.3 using nearest-lower sample picking, which raises pitch and tempo
	 * together.
	 */
	public short[] Rapido(short[] sound) {
		short[] effect = null;
 
		if (sound!=null) {		
	
			float longitud=sound.length/1.3f;
			// The length is made even: 1000 samples give 769.23, which truncates to 769, an odd
			// number, so 770 is used.
			if (((int)longitud)%2 != 0) longitud=longitud+1f;
	
			effect=new short[(int) longitud];
			// The step is 1000 / 770, about 1.2987, so input samples are skipped at regular
			// intervals.
			float salto=(float) sound.length / effect.length;
			int i=0;
			float j=0;
			while (i<effect.length) {
				if (j<sound.length) effect[i]=sound[(int)j];
				j=j+salto;
				i++;
			}
		}
		return effect;
	}
	
	/**
	 * Stretches the sound by 1/0.7 by repeating samples, which lowers pitch and tempo together.
	 */
	public short[] Lento(short[] sound) {
		short[] effect = null;
 
		if (sound!=null) {		
			float longitud=sound.length/0.7f;
			// For example, 1000 samples give 1428.57, which truncates to 1428; that is already
			// even, so it is kept, and the step is 1000 / 1428, about 0.7003.
			if (((int)longitud)%2 != 0) longitud=longitud+1f;
			effect=new short[(int) (longitud)];
			float salto=(float) sound.length / effect.length;
			int i=0;
			float j=0;
			while (i<effect.length) {
				if (j<sound.length) effect[i]=sound[(int)j];
				j=j+salto;
				i++;
			}
		}
		return effect;
	}

	
	/**
	 * Reads a raw WAV resource into memory with one read sized by available(), parses the 44-byte
	 * header, and converts the data after the header into 16-bit samples. It returns null if
	 * opening or reading throws.
	 */
	public short[] LoadCarrier(int resourceid) {
		
		short[] buffer = null;
		InputStream is;
		int size;
		byte[] buffertmp;
		byte[] tmp;

		try {
			is = getResources().openRawResource(resourceid);
			size = is.available(); 
			buffertmp= new byte[size];
			is.read(buffertmp,0,size);
			is.close();

			// cabecera WAV
			tmp=new byte[4];
			tmp[0]=buffertmp[0];
			tmp[1]=buffertmp[1];
			tmp[2]=buffertmp[2];
			tmp[3]=buffertmp[3];
			String ChunkID=new String(tmp);

			// Header integers are little-endian, so bytes 4 to 7 with the values 0x24, 0x00, 0x00,
			// 0x00 combine to 36.
			long ChunkSize=(buffertmp[7]&0xFF)<<24 | (buffertmp[6]&0xFF)<<16 | (buffertmp[5]&0xFF)<<8 | (buffertmp[4]&0xFF);

			tmp=new byte[4];
			tmp[0]=buffertmp[8];
			tmp[1]=buffertmp[9];
			tmp[2]=buffertmp[10];
			tmp[3]=buffertmp[11];
			String format=new String(tmp);

			tmp=new byte[4];
			tmp[0]=buffertmp[12];
			tmp[1]=buffertmp[13];
			tmp[2]=buffertmp[14];
			tmp[3]=buffertmp[15];
			String SubChunk1ID=new String(tmp);

			long SubChunk1Size=(buffertmp[19]&0xFF)<<24 | (buffertmp[18]&0xFF)<<16 | (buffertmp[17]&0xFF)<<8 | (buffertmp[16]&0xFF);
			int AudioFormat=(buffertmp[21]&0xFF)<<8 | (buffertmp[20]&0xFF);
			int NumChannels=(buffertmp[23]&0xFF)<<8 | (buffertmp[22]&0xFF);
			long SampleRate=(buffertmp[27]&0xFF)<<24 | (buffertmp[26]&0xFF)<<16 | (buffertmp[25]&0xFF)<<8 | (buffertmp[24]&0xFF);
			long ByteRate=(buffertmp[31]&0xFF)<<24 | (buffertmp[30]&0xFF)<<16 | (buffertmp[29]&0xFF)<<8 | (buffertmp[28]&0xFF);
			int BlockAlign=(buffertmp[33]&0xFF)<<8 | (buffertmp[32]&0xFF);
			int BitsPerSample=(buffertmp[35]&0xFF)<<8 | (buffertmp[34]&0xFF);

			tmp=new byte[4];
			tmp[0]=buffertmp[36];
			tmp[1]=buffertmp[37];
			tmp[2]=buffertmp[38];
			tmp[3]=buffertmp[39];
			String SubChunk2ID=new String(tmp);

			long SubChunk2Size=(buffertmp[43]&0xFF)<<24 | (buffertmp[42]&0xFF)<<16 | (buffertmp[41]&0xFF)<<8 | (buffertmp[40]&0xFF);

			int sampleIndex=0;
			int primero;

			// The sample count is size/2 - 44, so a 10,044-byte resource gives 4,978 samples,
			// taken from bytes 44 to 10,000.
			buffer=new short[size/2-44];
			while(sampleIndex<buffer.length) {
				// las muestras empiezan tras la cabecera de 44 bytes, en little-endian
				primero=(buffertmp[sampleIndex*2+44+1]&0xFF)<<8 | (buffertmp[sampleIndex*2+44+0]&0xFF);
				buffer[sampleIndex]=(short) primero;
				sampleIndex++;				
			}                   
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return buffer;
	}	
}
