package com.dranoto.dsg.mmap.api.os.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * Named HandlerThreads, each created once per name and reused until quit(name) or postQuit(name).
 */
public class ThreadFactory {

	private static final String TAG = "ThreadFactory";
		
	private static Map<String, ThreadDetail> threadDetails = new HashMap<String, ThreadDetail>();
	
	
	private static class ThreadDetail{
		
		private Handler handler;
		private HandlerThread handlerThread;
		
		private String name;
		
		public ThreadDetail(String name){
			
			this.name = name;
			handlerThread = new HandlerThread(this.name);
			handlerThread.start();
			// getLooper() waits until the started thread has prepared its looper, so this handler
			// is bound to that thread.
			handler = new Handler(handlerThread.getLooper());
		}
		
		
	}
	
	
	public static Handler getHandeler(String name){
		
		
		
			synchronized(threadDetails){
			
			ThreadDetail threadDetail = threadDetails.get(name);
			
			
			
			if(threadDetail == null){
				
				threadDetail = new ThreadDetail(name);
				threadDetails.put(name, threadDetail);
				
			}
			
			return threadDetail.handler;
			
			}
	}
	
	
	public static void quit(String name){
		
		
			synchronized(threadDetails){
			
			ThreadDetail threadDetail = threadDetails.get(name);
			
			if(threadDetail != null){
				// quit() drops pending messages. Once the entry is removed, the next use of this
				// name starts a new thread.
				threadDetail.handlerThread.quit();
				threadDetails.remove(name);
			}
		
			}
		
	}
	
	
	public static void post(String name, Runnable r){
		
		getHandeler(name).post(r);
		
	}

	/**
	 * Unlike quit(name), the work already posted still runs before the thread ends. The name is
	 * free at once, so a later post under it starts a new thread.
	 */
	public static void postQuit(String name){
		
			synchronized(threadDetails){
			
			ThreadDetail threadDetail = threadDetails.remove(name);
			
			if(threadDetail != null){
				threadDetail.handlerThread.quitSafely();
			}
			
			}
	}

	/**
	 * Runs r on a thread of its own that ends once r is done.
	 */
	public static void postOnce(String name, Runnable r){
		
		post(name, r);
		postQuit(name);
		
	}

	public static void postDelayed(String name, Runnable r, long delayInMs){
		
		getHandeler(name).postDelayed(r, delayInMs);
		
	}	

	/**
	 * Like the other helpers, this creates the thread if the name is unknown.
	 */
	public static void removeCallbacks(String name, Runnable r){
		
		getHandeler(name).removeCallbacks(r);
		
	}

	public static void postAtFrontOfQueue(String name, Runnable r){
		
		getHandeler(name).postAtFrontOfQueue(r);
		
	}
	
}
