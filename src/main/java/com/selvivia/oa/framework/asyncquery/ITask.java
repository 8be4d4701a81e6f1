/*
 * A Runnable task that can also compute a result through doInBackground.
 */
package com.selvivia.oa.framework.asyncquery;

public interface ITask extends Runnable {
	
	Object doInBackground();
}
