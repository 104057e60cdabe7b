package com.cyberix.vinscanner;

import android.view.WindowManager;

/**
 * Runs every 50 ms while it keeps rescheduling itself. It asks for autofocus and new frames during
 * a scan, and lets the screen sleep after 60 s.
 */
final class ScanWatchdog
  implements Runnable
{
  private Scanner scanner;

  ScanWatchdog(Scanner scanner)
  {
    this.scanner = scanner;
  }

  @Override
  public final void run()
  {
    // Reschedules first, so the next tick is queued whatever the rest of this pass does.
    this.scanner.handler.postDelayed(this.scanner.restartRunnable, 50L);
    long now = System.currentTimeMillis();
    if ((this.scanner.capturing) && (this.scanner.isScanning()))
    {
      // Autofocus is asked for at most once every 5000 ms.
      if (now - this.scanner.focusRetryTime > 5000L)
      {
        this.scanner.focusRetryTime = now;
        this.scanner.cameraController.requestAutoFocus();
      }
      // Request another frame once no frame is waiting to be processed
      if ((this.scanner.previewWorker != null) && (!this.scanner.previewWorker.handler.hasMessages(4096)))
        this.scanner.cameraController.requestOneShotPreview();
    }
    // Clearing FLAG_KEEP_SCREEN_ON 60000 ms after startTime lets the screen turn off again.
    if (now - this.scanner.startTime > 60000L)
      this.scanner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
