/*
 * Runs execute() through run() under the object's monitor and lets other threads block in get()
 * until that run ends, then read its result, which stays null if execute threw.
 */
package com.dranoto.dsg.mmap.api.os.util;

public abstract class LockRunnable<R> implements Runnable{

	private R result;
	private boolean completed;
	@Override
	public final void run() {
		
		synchronized(this){
			this.completed = false;
			this.result = null;
			
			try {
				this.result = this.execute();
			} finally {
				this.completed = true;
				this.notifyAll();
			}
		}
		
	}
	protected abstract R execute();
	public R get(){
		synchronized(this){
			if(!this.completed){
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		
			return this.result;
		}
	}
	

}
