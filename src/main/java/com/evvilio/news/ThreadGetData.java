/*
 * Runs background data loads as GetDataThread instances, tracked in a static list so they can be
 * cancelled. Each thread calls getData, then calls either updateViews or, if it was interrupted in
 * the meantime, afterInterrupt unless that is turned off. run(true, ...) interrupts every tracked
 * thread before starting the new one, so a new load supersedes earlier ones. All three callbacks
 * run on the worker thread itself.
 */
package com.evvilio.news;

import android.util.Log;

import java.util.ArrayList;

/**
 * 
 * 获取数据线程
 */
public class ThreadGetData {
	/**
	 * Threads started by run that have not yet been pruned or cleared.
	 */
	private static ArrayList<GetDataThread> threads = new ArrayList<GetDataThread>();

	/**
	 * 停止所有线程
	 * */
	public static void stopAllThread() {
		stopAllThread(true);

	}

	/**
	 * 停止所有线程
	 * 
	 * @param executeAfterInterrupt
	 *            打断是否执行 afterInterrupt
	 * */
	public static void stopAllThread(boolean executeAfterInterrupt) {
		for (GetDataThread thread : threads) {
			Log.d("d1", thread.getName() + ";interrupt ing");
			thread.setExecuteAfterInterrupt(executeAfterInterrupt);
			thread.interrupt();
		}
		// Cleared after interrupting, so stopped threads are no longer tracked even while they are
		// still running.
		threads.clear();
	}

	/**
	 * 使用新线程
	 * */
	public static void run(boolean stopOldThread, WhenRunCallback runCallback) {
		if (stopOldThread) {
			Log.d("d1", "all threads:" + threads.size());
			stopAllThread();
		}
		// 已结束的线程不再保留
		for (int i = threads.size() - 1; i >= 0; i--) {
			// Finished threads are pruned from the back of the list, so removing by index does not
			// shift the entries still to be checked.
			if (!threads.get(i).isAlive())
				threads.remove(i);
		}
		GetDataThread thread = (new ThreadGetData()).new GetDataThread(runCallback);
		threads.add(thread);
		thread.start();
	}

	private class GetDataThread extends Thread {
		private WhenRunCallback whenRunCallback;
		private volatile boolean isStop = false;
		private volatile boolean executeAfterInterrupt=true;

		public GetDataThread(WhenRunCallback whenRunCallback) {
			this.whenRunCallback = whenRunCallback;
		}
		
		public void setExecuteAfterInterrupt(boolean executeAfterInterrupt){
			this.executeAfterInterrupt=executeAfterInterrupt;
		}

		/**
		 * Sets isStop before the real interrupt, so run sees the cancellation even if getData
		 * ignores or swallows the interrupt.
		 */
		public void interrupt() {
			isStop = true;
			Log.d("d1", Thread.currentThread().getName() + ";interrupted:" + threads.size());
			super.interrupt();
		}

		public void run() {
			this.whenRunCallback.getData();
			// isStop is read only after getData returns, so getData itself runs to the end unless
			// it reacts to interruption.
			if (!isStop) {
				Log.d("d1", Thread.currentThread().getName() + ";isStop==false");
				whenRunCallback.updateViews();
			} else {
				Log.d("d1", Thread.currentThread().getName() + ";isStop==true");
				if(executeAfterInterrupt){
					this.whenRunCallback.afterInterrupt();
				}	
			}
		}
	}

	/**
	 * 线程运行回调
	 * */
	public interface WhenRunCallback {
		/**
		 * 获取数据
		 * */
		void getData();

		/**
		 * 更新UI
		 * */
		void updateViews();

		/**
		 * 打断后发生
		 * */
		void afterInterrupt();
	}
}
