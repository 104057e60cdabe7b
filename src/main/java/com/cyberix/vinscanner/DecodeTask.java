/*
 * Runs one decode of scanner.frameBuffer, passing 200 when bufferIndex is 1 and 50 otherwise, then
 * copies the decoder's locations back. A non-null result stops scanning, sends it to the scanner's
 * handler as message 4097 and resets bestScore.
 */
package com.cyberix.vinscanner;

import android.os.Message;

final class DecodeTask
  implements Runnable
{
  private int height;
  private Scanner scanner;
  private int width;

  DecodeTask(Scanner scanner, int width, int height)
  {
    this.scanner = scanner;
    this.width = width;
    this.height = height;
  }

  @Override
  public final void run()
  {
    String result = this.scanner.decoder.decodeDM(this.scanner.frameBuffer, this.width, this.height, this.scanner.bufferIndex, this.scanner.bufferIndex == 1 ? 200 : 50);
    this.scanner.locations = this.scanner.decoder.locations;
    if (result != null)
    {
      this.scanner.setScanning(false);
      Message message = this.scanner.handler.obtainMessage(4097, result);
      this.scanner.handler.sendMessage(message);
      this.scanner.bestScore = 0;
    }
    // Cleared last, after the result has been handled.
    this.scanner.decoding = false;
  }
}
