package com.sky.switcher;

import android.util.Log;

class BorrowedResultTask implements Runnable {
		final BorrowedLaunchTask launch;
		final String message;
		final String code;
		final boolean submitted;

		BorrowedResultTask(BorrowedLaunchTask launch, String message, String code, boolean submitted) {
			this.launch = launch;
			this.message = message;
			this.code = code;
			this.submitted = submitted;
		}

		@Override
		public void run() {
			String finalMessage = message;
			String finalCode = code;
			// A ledger write failure replaces code and message only for submitted sends, so a
			// failed send keeps its original reason.
			try { UsageLedgerDatabase.getInstance(launch.send.context).finishUsage(launch.send.attemptId, submitted); }
			catch (Exception e) {
				Log.w("SkyBorrowed", "借来项发送结果未能落盘", e);
				if (submitted) {
					finalCode = "journal_failed";
					finalMessage = "结果未能记下，请先检查游戏";
				}
			}
			// The settler finishes even when the ledger write fails, so the callback always runs.
			launch.send.settler.finish(new BorrowedCallbackTask(this, finalCode, finalMessage));
		}
	}
