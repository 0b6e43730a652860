/*
 * Channel vocoder over 16-bit sample buffers. The first input (formant) and the second input
 * (carrier) each run through the same 15 band filters. In each band, the formant's rectified and
 * smoothed level scales the carrier's output, and the bands are summed and peak-normalized to the
 * short range. Band frequencies and coefficients are fixed in the constructor. Filter and envelope
 * state live in the bands array and carry over between process calls, so buffers must be passed in
 * stream order.
 */
package com.lantator.zskypesoundforskype;

import android.util.Log;

import java.text.DecimalFormat;

public class Vocoder {
	/**
	 * Band count; sizes the bands and meter arrays and bounds every per-sample band loop.
	 */
	private static int VOCODER_MAXBANDS = 15;
	private static String TAG = "**************** Z-SkypeSound Vocoder";
	String pattern = "0.0000";
	DecimalFormat my_formatter = new DecimalFormat(pattern);

	private class vumeter {
		double           formant;
		double           carrier;
		double           band[];
	};

	/**
	 * State of two chained filter stages: low and mid are integrator outputs, high is each stage's
	 * high-pass term, and y is the scaled second high-pass term.
	 */
	private class bandpass_t {
		double        low1;
		double        low2;
		double        mid1;
		double        mid2;
		double        high1;
		double        high2;
		double        y;
	};

	
	/**
	 * One analysis band: c and f are coefficients shared by its formant and carrier filters, att
	 * scales their output, oldval is the formant envelope and decay its smoothing rate.
	 */
	private class band_t {
		double        volume;
		double        freq;
		double        c;
		double        f;
		double        att;
		bandpass_t    formant; // formant input
		bandpass_t    carrier; // carrier input
		double        oldval;
		double        decay;
	};
	band_t bands [];
	public Vocoder()
	{
		vumeter = new vumeter();
		vumeter.formant = 0.0;
		vumeter.carrier = 0.0;
		vumeter.band = new double[VOCODER_MAXBANDS];
		for( int i = 0 ; i < VOCODER_MAXBANDS ; i++ )
			vumeter.band[i] = 0.0;
		
		int i;
        bands = new band_t[VOCODER_MAXBANDS];

        for( i = 0 ; i < VOCODER_MAXBANDS ; i++ )
        {
                bands[i] = new band_t();
                bands[i].volume = 1.0;
                bands[i].oldval = 0.0;
                // Smoothing rate falls with the index, from 1/100 for band 0 to 1/240 for band 14,
                // so higher bands follow the formant more slowly.
                bands[i].decay  = 1.0/(100.0+i*10.0);

                // bands inferiores
                if( i < 4 )
                        bands[i].freq = 150.0 + (i * 420)/4.0;
                // bands superiores
                else
                        bands[i].freq = 600.0 * Math.pow(1.23,i-4.0);

                // startup the bandpass
                double f1 = bands[i].freq;
                // Bands 0 to 3 sit at 150, 255, 360 and 465 Hz, and bands 4 to 14 rise from 600 Hz
                // by a factor of 1.23, reaching about 4757 Hz. The field initializer has already
                // set sampleRate before this body runs.
                double f = f1 / sampleRate;
                double c = 2.0 * Math.PI * f;
                bands[i].c = c * c;
                bands[i].f = 0.4 / c;
                // att is near 1/6 for low bands and shrinks as the normalized frequency grows.
                bands[i].att = 1.0 / (6.0 + (10.0 * (Math.exp(f)-1.0)));

                bands[i].formant = new bandpass_t();
                bands[i].formant.low1 = 0.0;
                bands[i].formant.low2 = 0.0;
                bands[i].formant.mid1 = 0.0;
                bands[i].formant.mid2 = 0.0;
                bands[i].formant.high1 = 0.0;
                bands[i].formant.high2 = 0.0;
                bands[i].formant.y = 0.0;

                bands[i].carrier = new bandpass_t();
                bands[i].carrier.low1 = 0.0;
                bands[i].carrier.low2 = 0.0;
                bands[i].carrier.mid1 = 0.0;
                bands[i].carrier.mid2 = 0.0;
                bands[i].carrier.high1 = 0.0;
                bands[i].carrier.high2 = 0.0;
                bands[i].carrier.y = 0.0;
                PrintBand("bands[" + i + "] ", bands[i]);
        }
	}
	vumeter vumeter;
	double volumeMain = 1.0;
	int sampleRate = utilidades.SAMPLE_RATE;

    /**
     * Returns null if either input is null, otherwise a buffer of input1's length; reads and
     * advances every band's filter state.
     */
    public short[] process(short[] input1, short[] input2)
    {
    	short[] out_rec = null;
        int x,w;
        double signal1, signal2, output;
        if ( (input1 == null) || (input2 == null))
        	return(out_rec);

        double dinput1[] = new double[input1.length];
        double dinput2[] = new double[input1.length];

        out_rec = new short[input1.length];

        double out[];
        double max,min;
        
        out = new double[input1.length];

        for (x = 0 ; x < input1.length; x++)
        {
        	dinput1[x] = input1[x];
        }
        // A longer carrier is cut to input1's length; a shorter one is repeated from its start.
        if (input1.length <= input2.length)
        {
        	for (x = 0 ; x < input1.length; x++)
        	{
        		dinput2[x] = input2[x];
        	}
        }
        else
        {
        	// carrier shorter than formant: loop it
        	int i = 0;
        	for (x = 0 ; x < dinput2.length; x++)
        	{
        		dinput2[x] = input2[i];
        		i++;
        		if (i >= input2.length)
        			i = 0;
        	}
        }

        max = - Double.MAX_VALUE;
        min = Double.MAX_VALUE;
        
        for( x = 0 ; x < dinput1.length; x++ )
        {
        	double receivedSample = 0.0;
        	signal1 = dinput1[x];
        	signal2 = dinput2[x];
            for( w = 0 ; w < VOCODER_MAXBANDS ; w++ )
            {
                    bands[w].formant = doBandpass( bands[w], bands[w].formant, signal1 );
                    bands[w].carrier = doBandpass( bands[w], bands[w].carrier, signal2 );
                        
                    // One-pole envelope follower: with decay 0.01, oldval 0 and a formant output
                    // of magnitude 100, oldval becomes 1.
                    bands[w].oldval += ( Math.abs( bands[w].formant.y ) - bands[w].oldval) * bands[w].decay;
                    output = bands[w].carrier.y * bands[w].oldval;
                    receivedSample += ( bands[w].volume * output );
             }

             out[x] = volumeMain * receivedSample;
             // Extremes over the whole buffer drive the scaling below.
             if (out[x]>max) max = out[x];
             if (out[x]<min) min = out[x];
        }
        for( x = 0 ; x < dinput1.length; x++ )
        {
        	double escala = 0.0;
        	// Each sign is scaled separately so that the peak maps to 32767 and the trough to
        	// -32768. With max 2000, a sample of 1000 gives 16383.5, which the cast truncates to
        	// 16383. An all-zero buffer gives 0/0, a NaN that the cast turns into 0.
        	if (out[x] > 0)
        		escala = out[x]*32767/max;
        	else
        		escala = out[x]*-32768/min;
        	
        	out_rec[x] = (short) escala;
        }
        
        return out_rec;
    } 
	
	/**
	 * Runs one sample through two chained state-variable stages, the second fed by the first's low
	 * output, updating bp in place and returning that same object; c sets integrator gain and f
	 * damping.
	 */
	public  bandpass_t doBandpass( band_t b, bandpass_t bp, double sample )
	{

		bp.high1 = sample - b.f * bp.mid1 - bp.low1;
	    bp.mid1 += ( bp.high1 * b.c );
	    bp.low1 +=  bp.mid1;

	    bp.high2 = bp.low1 - b.f * bp.mid2 - bp.low2;
	    bp.mid2 +=  ( bp.high2 * b.c );
	    bp.low2 += bp.mid2;

	    bp.y = bp.high2 * b.att;

	    return bp;
	}

	public void PrintBandPass(String nombre, bandpass_t bp)
	{
		Log.d(TAG, "    " + nombre + " high1=" + my_formatter.format(bp.high1) + ", mid1=" + my_formatter.format(bp.mid1) + ", low1=" + my_formatter.format(bp.low1) +
				", high2=" + my_formatter.format(bp.high2) + ", mid2=" + my_formatter.format(bp.mid2) + ", low2=" + my_formatter.format(bp.low2) +
				", y=" + my_formatter.format(bp.y) );
	}

	/**
	 * Logs the band's coefficients and envelope with four decimals, then both filter states.
	 */
	public void PrintBand(String nombre, band_t b)
	{
		Log.d(TAG, nombre + " volume=" + my_formatter.format(b.volume) +
				" freq=" + my_formatter.format(b.freq) +
				" c=" + my_formatter.format(b.c) +
				" f=" + my_formatter.format(b.f) +
				" att=" + my_formatter.format(b.att) +
				" oldval=" + my_formatter.format(b.oldval) +
				" decay=" + my_formatter.format(b.decay) ); 
		PrintBandPass("formant", b.formant);
		PrintBandPass("carrier", b.carrier);
	}
}; // class Vocoder
