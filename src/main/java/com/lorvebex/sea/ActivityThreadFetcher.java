/*
 * Runnable that loads the android.app.ActivityThread class by reflection, stores it and the
 * current ActivityThread instance in ActivityThreadCompat's static fields, then wakes one thread
 * waiting on the shared lock, even if the reflection fails.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class ActivityThreadFetcher implements Runnable
{
	public final Object lock;

	public ActivityThreadFetcher( Object paramObject)
	{
		lock = paramObject;
	}

	@Override
	public void run()
	{
		try
		{
			if( ActivityThreadCompat.activityThreadClass == null ) ActivityThreadCompat.activityThreadClass=Class.forName("android.app.ActivityThread");
			ActivityThreadCompat.activityThread=MethodUtils.invokeStatic(ActivityThreadCompat.activityThreadClass, "currentActivityThread");
		}
		catch (Exception paramException)
		{
			paramException.printStackTrace();
		}
		finally
		{
			synchronized (lock)
			{
				lock.notify();
			}
		}
	}
}
