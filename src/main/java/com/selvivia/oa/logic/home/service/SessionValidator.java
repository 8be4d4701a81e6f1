/*
 * Background task that reports whether the stored session is older than 50 minutes (3,000,000 ms)
 * since SessionRefreshReceiver last renewed it for the current account.
 */
package com.selvivia.oa.logic.home.service;

import com.selvivia.oa.framework.asyncquery.Task;
import com.selvivia.oa.util.SPDBHelper;

public class SessionValidator extends Task
{

    public SessionValidator(int completedId, Object subscriber)
    {
        super(completedId, subscriber);
    }

    @Override
    public Object doInBackground()
    {
        String account = SPDBHelper.getInstance().getString("account", null);
        long updateSessionTime = SPDBHelper.getInstance().getLong("last_session_update_time" + account, 0L);
        // A missing renewal time, read back as 0, reports false rather than true.
        if (updateSessionTime == 0)
        {
            return false;
        }
        else
        {
            boolean needVertify = System.currentTimeMillis() - updateSessionTime > 3000000L;
            {
                return needVertify;
            }
        }
    }

}
