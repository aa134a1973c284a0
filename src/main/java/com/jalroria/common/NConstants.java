/*
 * Interface fields are implicitly public static final, so DEBUG is a compile-time constant true.
 */
package com.jalroria.common;

public interface NConstants {
	public static enum Market { 
		PLAY_STORE, T_STORE, SAMSUNG_APPS, LGU_PLUS_STORE
	}
	public static boolean DEBUG = true;
	public static final Market TARGET_MARKET =  Market.PLAY_STORE;
}
