// Stand-in for the JPush client's TagAliasCallback, written from its callers (HomeFragment).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	/** Code 0 is success; the caller retries on 6002 and 6011. */
	void gotResult(int responseCode, String alias, Set<String> tags);
}
