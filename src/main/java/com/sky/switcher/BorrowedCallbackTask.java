package com.sky.switcher;

/**
 * Delivers the final outcome to the caller's callback from within the settler's finish.
 */
class BorrowedCallbackTask implements Runnable {
		final BorrowedResultTask result;
		final String code;
		final String message;

		BorrowedCallbackTask(BorrowedResultTask result, String code, String message) {
			this.result = result;
			this.code = code;
			this.message = message;
		}

		@Override
		public void run() { result.launch.send.callback.onOutcome(result.submitted, code, message); }
	}
