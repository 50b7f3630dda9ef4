/*
 * Drives DetectorEngine.DetectorEntry one sample at a time through feed, which keeps a running
 * sample index and copies each output's first eight values into the caller's array. The tests
 * check those outputs after stillness, rhythmic shaking, slow movement and a brief bump. They read
 * out[0] as a 0 or 1 flag, out[7] as a percent that reaches 100, and out[1] as close to the
 * shaking frequency.
 */
package com.rd.epdetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * The native detector through DetectorEngine.DetectorEntry, with the default configuration at
 * 25 Hz and samples made here: gravity on z, slight noise, and the movement under test on x.
 */
public class DetectorTest {
	static final float G = 9.81f;
	final float[] config = new DetectorEngine.DetectorConfiguration().values;
	/**
	 * The seed is fixed, so the noise and every result repeat from run to run.
	 */
	final Random noise = new Random(1);
	/**
	 * Successive feed calls share this index, so time keeps running across them; t is index / 25.
	 */
	long index = 0;

	/** Feeds seconds of samples of x(t); returns the highest percent seen. */
	float feed(double seconds, java.util.function.DoubleUnaryOperator x, float[] last) {
		float highest = 0;
		// The loop feeds seconds * 25 samples, compared as a double, so 0.04 s gives exactly one
		// sample.
		for (int i = 0; i < seconds * 25; i++) {
			double t = index / 25.0;
			float[] out = DetectorEngine.DetectorEntry(index++, (float) x.applyAsDouble(t) + n(), n(), G + n(), 0, config);
			highest = Math.max(highest, out[7]);
			System.arraycopy(out, 0, last, 0, 8);
		}
		return highest;
	}

	float n() {
		return (float) noise.nextGaussian() * 0.05f;
	}

	@Test
	public void stillPhoneNeverAlarms() {
		float[] out = new float[8];
		assertEquals(0, feed(60, t -> 0, out), 1);
		assertEquals(0, out[0], 0);
	}

	@Test
	public void rhythmicShakingAlarmsWithinSecondsAndFallsAfter() {
		float[] out = new float[8];
		feed(2, t -> 3 * Math.sin(2 * Math.PI * 2.8 * t), out);
		assertTrue(out[7] < 100);
		feed(8, t -> 3 * Math.sin(2 * Math.PI * 2.8 * t), out);
		assertEquals(1, out[0], 0);
		assertEquals(100, out[7], 0);
		assertEquals(2.8, out[1], 0.3);
		float alarm = out[6];
		feed(3, t -> 0, out);
		assertTrue(out[6] < alarm);
		feed(20, t -> 0, out);
		assertEquals(0, out[7], 0);
		assertEquals(0, out[0], 0);
	}

	@Test
	public void slowMovementAndABumpDoNotAlarm() {
		float[] out = new float[8];
		assertEquals(0, feed(30, t -> 3 * Math.sin(2 * Math.PI * 0.5 * t), out), 5);
		// After the first 30 s, the bump covers only t = 31.04 and 31.08, which is two samples at
		// 15, because 31.0 is not above 31.
		assertEquals(0, feed(10, t -> (t > 31 && t < 31.1) ? 15 : 0, out), 5);
	}

	@Test
	public void indexZeroStartsAfresh() {
		float[] out = new float[8];
		feed(10, t -> 3 * Math.sin(2 * Math.PI * 2.8 * t), out);
		assertEquals(1, out[0], 0);
		index = 0;
		feed(0.04, t -> 0, out);
		assertEquals(0, out[6], 0);
		assertEquals(3, out[1], 0);
	}
}
