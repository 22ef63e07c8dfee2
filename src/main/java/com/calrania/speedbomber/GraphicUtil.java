/*
 * Hands out float arrays from three separate pools, each reused by its exact length, and copies an
 * array into a direct, native-order FloatBuffer for GL to read.
 */
package com.calrania.speedbomber;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * Work arrays kept per size, so that drawing a frame allocates none, and the buffers GL reads.
 */
public class GraphicUtil {
	private static HashMap<Integer, float[]> verticesPool = new HashMap<Integer, float[]>();
	private static HashMap<Integer, float[]> colorsPool = new HashMap<Integer, float[]>();
	private static HashMap<Integer, float[]> coordsPool = new HashMap<Integer, float[]>();

	public static float[] getVertices(int n) {
		return getArray(verticesPool, n);
	}

	public static float[] getColors(int n) {
		return getArray(colorsPool, n);
	}

	public static float[] getCoords(int n) {
		return getArray(coordsPool, n);
	}

	/**
	 * Arrays are keyed by length alone, so every caller asking one pool for the same n shares one
	 * array, still holding whatever the last user wrote into it.
	 */
	private static float[] getArray(HashMap<Integer, float[]> pool, int n) {
		float[] array = pool.get(n);
		if (array == null) {
			array = new float[n];
			pool.put(n, array);
		}
		return array;
	}

	public static FloatBuffer makeFloatBuffer(float[] arr) {
		// Four bytes per float: 12 floats give a 48-byte buffer.
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(arr);
		// put leaves the position at the end, so it is rewound for GL to read from index 0.
		fb.position(0);
		return fb;
	}
}
