/*
 * Fixed identifiers: MyApplication passes the id and key to SDK init, and sdkPay sends
 * SELF_GAME_ID as CP user info.
 */
package com.torteno.erzhanjuji;

public class GameConstants {
	public static final String APP_ID = "YOUR_APP_ID";
	
	public static final String APP_KEY = "YOUR_APP_KEY";
	/**
	 * app秘钥
	 */
	public static final String APP_SECRET = "YOUR_APP_SECRET";
	
	public static final String SELF_GAME_ID = "1306010";
	
	public static final String CHANNEL = "mi";
}
