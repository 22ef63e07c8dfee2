package com.calrania.speedbomber;

/**
 * The one reference stays null until MainActivity.onCreate runs.
 */
public class Global {
	// MainActivity sets itself here; the result screen reaches the game through it.
	public static MainActivity mainActivity;
}
