package com.cyberix.vinscanner;

/**
 * Reports TORCH_OFF to the scanner when the flash is supported, otherwise TORCH_DISABLED.
 */
final class TorchStatusNotifier
  implements Runnable
{
  private CameraThread cameraThread;
  private boolean supported;

  TorchStatusNotifier(CameraThread cameraThread, boolean supported)
  {
    this.cameraThread = cameraThread;
    this.supported = supported;
  }

  @Override
  public final void run()
  {
    this.cameraThread.scanner.onTorchStatusChanged(this.supported ? Scanner.TORCH_OFF : Scanner.TORCH_DISABLED);
  }
}
