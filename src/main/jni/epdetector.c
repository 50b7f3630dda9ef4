/*
 * The native seizure detector behind DetectorEngine.DetectorEntry: one call per accelerometer
 * sample (x, y, z in m/s^2, gravity included); index 0 starts a new run with all state reset.
 *
 * Configuration (DetectorEngine.DetectorConfiguration's order):
 *   SAMPLE_RATE   samples per second; the time step is 1 / SAMPLE_RATE.
 *   HIGH_PASS_RC  time constant (s) of the high-pass filter that takes gravity out of each axis;
 *                 the axis moving most is the signal followed (Z_DATA).
 *   TH            movement threshold: below this mean absolute signal (m/s^2) nothing counts.
 *   LOCK_RATE     smoothing per sample of the signal's level and of the lock filter.
 *   HI, LW        the band the signal, taken against its level, must peak in over each oscillator
 *                 cycle; a jolt peaks above HI, a fading movement below LW.
 *   FREQUENCY     the oscillator's starting frequency (Hz); PLL_LIMIT (Hz) bounds how far the
 *                 tracked frequency (PLL) may move from it.
 *   MAGIC, GAIN   their product is the loop gain (Hz per unit of phase error).
 *   PLL_THESHOLD  the loop counts as locked while LOCK_FILTER, the smoothed in-phase product
 *                 (about 0.78 when locked, 0 on noise), is above it.
 *   ALARM         rises by one per sample while moving, locked and in band, else falls by one;
 *                 kept between 0 and ALARM_LIMIT. ALARM_STATUS is 1 once ALARM reaches
 *                 ALARM_THRESHOLD; ALARM_PERCENT is ALARM against ALARM_THRESHOLD, at most 100.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

enum { HI, LW, MAGIC, TH, FREQUENCY, GAIN, HIGH_PASS_RC, PLL_LIMIT, SAMPLE_RATE, LOCK_RATE,
       PLL_THESHOLD, ALARM_THRESHOLD, ALARM_LIMIT, CONFIG_SIZE };
enum { ALARM_STATUS, PLL, LOCK_FILTER, SIGNAL_MULTIPLIER, OSCILLATOR, Z_DATA, ALARM, ALARM_PERCENT,
       STATUS_SIZE };

static struct {
	float last[3];     /* previous raw sample per axis */
	float hp[3];       /* high-passed sample per axis */
	float level[3];    /* mean absolute high-passed signal per axis */
	float phase;       /* oscillator phase, 0 to 2 pi */
	float freq;        /* tracked frequency */
	float lock;        /* lock filter */
	float peak;        /* largest |signal / level| in this oscillator cycle */
	int inBand;        /* the last full cycle peaked within LW..HI */
	float alarm;
} st;

static float clampf(float v, float lo, float hi)
{
	return v < lo ? lo : (v > hi ? hi : v);
}

static void detect(long index, const float in[3], const float *c, float *out)
{
	const float dt = 1.0f / c[SAMPLE_RATE];
	const float alpha = c[HIGH_PASS_RC] / (c[HIGH_PASS_RC] + dt);
	int i, axis = 0;

	if (index == 0) {
		memset(&st, 0, sizeof st);
		memcpy(st.last, in, sizeof st.last);
		st.freq = c[FREQUENCY];
	}

	for (i = 0; i < 3; i++) {
		st.hp[i] = alpha * (st.hp[i] + in[i] - st.last[i]);
		st.last[i] = in[i];
		st.level[i] += c[LOCK_RATE] * (fabsf(st.hp[i]) - st.level[i]);
		if (st.level[i] > st.level[axis])
			axis = i;
	}

	float level = st.level[axis];
	int moving = level > c[TH];
	float u = moving ? st.hp[axis] / level : 0;
	if (fabsf(u) > st.peak)
		st.peak = fabsf(u);
	u = clampf(u, -c[HI], c[HI]);

	float error = u * cosf(st.phase);
	float gain = c[MAGIC] * c[GAIN];
	st.freq = clampf(st.freq + gain * error * dt, c[FREQUENCY] - c[PLL_LIMIT], c[FREQUENCY] + c[PLL_LIMIT]);
	st.phase += 2 * (float) M_PI * (st.freq + gain * error) * dt;
	if (st.phase >= 2 * (float) M_PI || st.phase < 0) {
		/* one oscillator cycle done: judge its peak */
		st.phase = fmodf(st.phase + 2 * (float) M_PI, 2 * (float) M_PI);
		st.inBand = st.peak >= c[LW] && st.peak <= c[HI];
		st.peak = 0;
	}
	st.lock += c[LOCK_RATE] * (u * sinf(st.phase) - st.lock);

	if (moving && st.inBand && st.lock > c[PLL_THESHOLD])
		st.alarm += 1;
	else
		st.alarm -= 1;
	st.alarm = clampf(st.alarm, 0, c[ALARM_LIMIT]);

	out[ALARM_STATUS] = st.alarm >= c[ALARM_THRESHOLD] ? 1 : 0;
	out[PLL] = st.freq;
	out[LOCK_FILTER] = st.lock;
	out[SIGNAL_MULTIPLIER] = error;
	out[OSCILLATOR] = sinf(st.phase);
	out[Z_DATA] = st.hp[axis];
	out[ALARM] = st.alarm;
	out[ALARM_PERCENT] = fminf(100, st.alarm * 100 / c[ALARM_THRESHOLD]);
}

JNIEXPORT jfloatArray JNICALL Java_com_rd_epdetect_DetectorEngine_DetectorEntry(JNIEnv *env, jclass cls,
		jlong index, jfloat x, jfloat y, jfloat z, jint type, jfloatArray configuration)
{
	float c[CONFIG_SIZE], out[STATUS_SIZE];
	const float in[3] = { x, y, z };
	jfloatArray result;

	(*env)->GetFloatArrayRegion(env, configuration, 0, CONFIG_SIZE, c);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	detect((long) index, in, c, out);
	result = (*env)->NewFloatArray(env, STATUS_SIZE);
	if (result != NULL)
		(*env)->SetFloatArrayRegion(env, result, 0, STATUS_SIZE, out);
	return result;
}
