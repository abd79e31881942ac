/*
 * Caches one configuration string in HomePrefs as Base64 text, paired with the current user id
 * from PayPreferences, and returns it only to a caller that presents that same id as the key, so
 * content cached for one user is not handed back for another.
 */
package com.baidu.home;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.home.prefs.HomePrefs;
import com.baidu.paysdk.storage.PayPreferences;
import com.baidu.wallet.core.utils.support.Base64;

import java.io.IOException;

public class HomeCacheUtils {
	
	/**
	 * Nothing is written when the content or the user id is empty, so the previously cached key
	 * and value stay in place; otherwise the key is written before the value.
	 */
	public static void saveEncodedConfig(Context context, String content) {
		if (!TextUtils.isEmpty(content)) {
			String cacheValue = null;
			cacheValue = Base64.encodeBytes(content.getBytes());
			String userId = PayPreferences.getUserId(context);
			if (!TextUtils.isEmpty(userId)) {
				if (!TextUtils.isEmpty(cacheValue)) {
					HomePrefs.setUserCachKey(context, userId);
					HomePrefs.setUserCachValue(context, cacheValue);
				}
			}
		}
	}

	// returns the cached content only when it was stored under the given key
	public static String loadDecodedConfig(Context context, String key) {
		// Returned unchanged for an empty key, a key mismatch, a missing stored value, a null
		// decode result or an IOException while decoding.
		String cacheContent = "";
		if (!TextUtils.isEmpty(key)) {
			String validKey = HomePrefs.getUserCachKey(context);
			if (!TextUtils.isEmpty(validKey) && validKey.equals(key)) {
				String cacheValue = HomePrefs.getUserCachValue(context);
				if (!TextUtils.isEmpty(cacheValue)) {
					byte[] decodedContent = null;
					try {
						decodedContent = Base64.decode(cacheValue);
						if (decodedContent == null) {
							return cacheContent;
						}
						cacheContent = new String(decodedContent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}
		return cacheContent;

	}
}
