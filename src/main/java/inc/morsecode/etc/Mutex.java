/*
 * A non-reentrant flag lock. get claims it at most once, lock retries get until a timeout in
 * seconds runs out and then throws, and release clears the flag.
 */
package inc.morsecode.etc;

public class Mutex {

	private boolean lock = false;

	public synchronized boolean get(){
		if(lock){
			return false;
		}
		lock = true;
		return lock;

	}

	public void release(){
		lock = false;
	}

	public boolean lock(){
		return lock(3);
	}

	public boolean lock(int timeout){
		int interval = 30;
		// With the default 3 seconds, maxWait is 3000, and the loop runs until cycles reaches 101
		// (3030 > 3000), giving 102 attempts and about 3 seconds of sleep.
		int maxWait = timeout*1000;
		int cycles = 0;
		boolean success = false;

		do{
			success = get();
			if(success){
				return success;
			} else{
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					//ignored.
				}
			}

		} while((cycles++)*interval <= maxWait);

		throw new RuntimeException("Possible deadlock, unable to get internal mutex.");
	}


}
