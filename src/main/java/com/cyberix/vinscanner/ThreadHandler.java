/*
 * 4099 closes the thread's resources, drops every pending message and callback, then quits the
 * looper. Every other code goes to the thread's dispatchMessage.
 */
package com.cyberix.vinscanner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ThreadHandler extends Handler
{
  private LooperThread looperThread;

  ThreadHandler(LooperThread looperThread)
  {
    this.looperThread = looperThread;
  }

  public final void handleMessage(Message message)
  {
    if (message.what == 4099)
    {
      this.looperThread.closeResources();
      removeCallbacksAndMessages(null);
      Looper.myLooper().quit();
      return;
    }
    this.looperThread.dispatchMessage(message);
  }
}
