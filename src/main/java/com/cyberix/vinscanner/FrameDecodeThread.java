/*
 * Looper thread that passes each 4096 message's frame bytes to scanner.decodeFrame; all other
 * codes are ignored.
 */
package com.cyberix.vinscanner;

import android.os.Message;

final class FrameDecodeThread extends LooperThread
{
  private Scanner scanner;

  private FrameDecodeThread(Scanner scanner)
  {
    super(scanner, (byte) 0);
    this.scanner = scanner;
  }

  FrameDecodeThread(Scanner scanner, byte unused)
  {
    this(scanner);
  }

  @Override
  public final void dispatchMessage(Message message)
  {
    if (message.what == 4096)
    {
      this.scanner.decodeFrame((byte[])message.obj);
      // Drops the message's reference to the frame once it is decoded.
      message.obj = null;
    }
  }
}
