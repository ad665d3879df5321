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
			if( PodcastPageData.PodcastType == null ) PodcastPageData.PodcastType=Class.forName("android.app.ActivityThread");
			PodcastPageData.activityThread=ServiceStubFactory.invokeStatic(PodcastPageData.PodcastType, "currentActivityThread");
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
