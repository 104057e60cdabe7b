package com.cyberix.vinscanner;

/**
 * Reports TORCH_OFF to the scanner when the flash is supported, otherwise TORCH_DISABLED.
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
    this.cameraThread.scanner.onTorchStatusChanged(this.torchOn ? Scanner.TORCH_OFF : Scanner.TORCH_DISABLED);
  }
}
