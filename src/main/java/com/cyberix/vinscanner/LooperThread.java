package com.cyberix.vinscanner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

/**
 * A thread with its own Looper. Subclasses open resources on it, then get messages through
 * ThreadHandler.
 */
class LooperThread extends Thread
{
  public Handler handler;
  private CountDownLatch readyLatch = new CountDownLatch(1);

  private LooperThread(Scanner scanner)
  {
  }

  LooperThread(Scanner scanner, byte unused)
  {
    this(scanner);
  }

  protected void closeResources()
  {
  }

  protected void dispatchMessage(Message message)
  {
  }

  protected void openResources()
  {
  }

  @Override
  public void run()
  {
    Looper.prepare();
    // Resources open before the handler exists and the latch opens, so startAndWait returns only
    // after they are ready, or after opening them has failed.
    try
    {
      openResources();
    }
    finally
    {
      this.handler = new ThreadHandler(this);
      this.readyLatch.countDown();
    }
    Looper.loop();
  }

  public final void startAndWait()
  {
    start();
    try
    {
      // If interrupted, the trace is printed and the method returns without waiting further.
      this.readyLatch.await();
      return;
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  public final void quit()
  {
    // 4099 makes the thread close its resources and quit its looper.
    this.handler.sendEmptyMessage(4099);
    try
    {
      join();
      return;
    }
    catch (InterruptedException e)
    {
    }
  }
}
