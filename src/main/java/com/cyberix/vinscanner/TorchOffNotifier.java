package com.cyberix.vinscanner;

/**
 * Reports TORCH_DISABLED to the scanner after the preview stops.
 */
final class TorchOffNotifier
  implements Runnable
{
  private CameraThread cameraThread;

  TorchOffNotifier(CameraThread cameraThread)
  {
    this.cameraThread = cameraThread;
  }

  @Override
  public final void run()
  {
    this.cameraThread.scanner.onTorchStatusChanged(Scanner.TORCH_DISABLED);
  }
}
