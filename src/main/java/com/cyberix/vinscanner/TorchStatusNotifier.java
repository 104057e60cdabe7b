package com.cyberix.vinscanner;

/**
 * Reports 2 to the scanner when the flash is supported, otherwise 0.
 */
final class TorchStatusNotifier
  implements Runnable
{
  private CameraThread cameraThread;
  private boolean torchOn;

  TorchStatusNotifier(CameraThread cameraThread, boolean torchOn)
  {
    this.cameraThread = cameraThread;
    this.torchOn = torchOn;
  }

  @Override
  public final void run()
  {
    this.cameraThread.scanner.onTorchStatusChanged(this.torchOn ? 2 : 0);
  }
}
