/*
 * Prints text histograms of integer samples to standard output and draws skewed random integers.
 * Each histogram pass finds the sample range, splits it into equal-width buckets, counts samples
 * per bucket, then prints one row of stars per bucket followed by min, max and scale lines built
 * with StrUtil.formatKeyValue. The int[] and Integer[] overloads share identical logic.
 */
package xtc.server.util;

import java.util.Random;

public class StaUtil
{
	/**
	 * Uses 8 buckets and aims for bars of about 64 stars.
	 */
	public static void plotHistogram(int[] samples) {
		plotHistogram(samples, 8, 64);
	}
	
	public static void plotHistogram(int[] samples, int bars, int maxBar) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int sample : samples) {
			if (min > sample) {
				min = sample;
			}
			if (max < sample) {
				max = sample;
			}
		}
		double scope = max - min;
		// Bucket width; with min 0, max 80 and 8 bars the step is 10.
		double step = scope / bars;
		int[] bell = new int[bars];
		for (int i = 0; i < samples.length; i++) {
			// Upper bounds grow by step from min, truncated to int each time; a sample goes into
			// the first bucket whose bound exceeds it, so 25 lands in bucket 2.
			int s = min;
			for (int j = 0; j < bell.length; j++) {
				s = (int) (s + step);
				// The last bucket also takes every sample at or above the final bound, including
				// max itself.
				if (samples[i] < s || j == bell.length - 1) {
					bell[j]++;
					break;
				}
			}
		}
		int maxBarLength = 0;
		for (int i = 0; i < bars; i++) {
			if (maxBarLength < bell[i]) {
				maxBarLength = bell[i];
			}
		}
		// Counts per star; a tallest bar of 200 with maxBar 64 gives scale 3.
		int scale = (int) ((double) maxBarLength / maxBar);
		for (int i = 0; i < bars; i++) {
			System.out.print(String.format("%,2d ", i));
			for (int j = 0; j < bell[i]; j++) {
				// Scale 0 prints one star per sample; otherwise a star prints for every scale-th
				// sample, so 200 prints 67 stars.
				if (scale == 0 || j % scale == 0) {
					System.out.print("*");
				}
			}
			System.out.println(String.format(" [%,d]", bell[i]));
		}
		System.out.println(StrUtil.formatKeyValue("min", min));
		System.out.println(StrUtil.formatKeyValue("max", max));
		System.out.println(StrUtil.formatKeyValue("scale", scale));
	}
	
	public static void plotHistogram(Integer[] samples) {
		plotHistogram(samples, 8, 64);
	}
	
	/**
	 * A null element throws NullPointerException when it is unboxed in the first loop.
	 */
	public static void plotHistogram(Integer[] samples, int bars, int maxBar) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int sample : samples) {
			if (min > sample) {
				min = sample;
			}
			if (max < sample) {
				max = sample;
			}
		}
		double scope = max - min;
		double step = scope / bars;
		int[] bell = new int[bars];
		for (int i = 0; i < samples.length; i++) {
			int s = min;
			for (int j = 0; j < bell.length; j++) {
				s = (int) (s + step);
				if (samples[i] < s || j == bell.length - 1) {
					bell[j]++;
					break;
				}
			}
		}
		int maxBarLength = 0;
		for (int i = 0; i < bars; i++) {
			if (maxBarLength < bell[i]) {
				maxBarLength = bell[i];
			}
		}
		int scale = (int) ((double) maxBarLength / maxBar);
		for (int i = 0; i < bars; i++) {
			System.out.print(String.format("%,2d ", i));
			for (int j = 0; j < bell[i]; j++) {
				if (scale == 0 || j % scale == 0) {
					System.out.print("*");
				}
			}
			System.out.println(String.format(" [%,d]", bell[i]));
		}
		System.out.println(StrUtil.formatKeyValue("min", min));
		System.out.println(StrUtil.formatKeyValue("max", max));
		System.out.println(StrUtil.formatKeyValue("scale", scale));
	}
	
	/**
	 * For h between 0 and 1 the exponent is positive and the uniform draw lies in [0, 1), so the
	 * result falls in 1..N; h = 0.2 gives an exponent of about 7.2, crowding results toward 1.
	 */
	public static int nextSelfSimilar(Random rand, int N, double h) {
		return 1 + (int) (N * Math.pow(rand.nextDouble(), (Math.log(h) / Math.log(1 - h))));
	}
}
