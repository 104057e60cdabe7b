/*
 * Owns the device camera on its own looper thread. openResources opens the camera with up to three
 * tries and wraps it, and closeResources stops the preview, turns the flash off and releases the
 * camera. The public request methods only post message codes to this thread's handler, so the
 * camera work they ask for runs here in arrival order. Message 4102 sets up and starts a buffered
 * preview that feeds the scanner's previewCallback and sets scanner.capturing, and 4101 clears it
 * again. Torch status goes back to the scanner as runnables posted to the scanner's handler.
 */
package com.cyberix.vinscanner;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

final class CameraThread extends LooperThread
{
  private ScannerCamera camera;
  /**
   * Created on the first 4102 that gets past startPreview and cleared on close, so while it is
   * null, 4100 requests are ignored.
   */
  private FlashLight flashLight;
  final Scanner scanner;

  private CameraThread(Scanner scanner)
  {
    super(scanner, (byte) 0);
    this.scanner = scanner;
  }

  CameraThread(Scanner scanner, byte unused)
  {
    this(scanner);
  }

  @Override
  public final void openResources()
  {
    Camera openedCamera = null;
    // Counts failures only, since a successful open breaks out at once. After three failures 200
    // ms apart, openedCamera is still null and the exception below is thrown.
    int attempt = 0;
    // Try a few times to open the camera before giving up
    while (attempt < 3)
    {
      try
      {
        openedCamera = Camera.open();
      }
      catch (Exception e)
      {
        Log.e("SCANNER", "Error opening camera: " + e.getMessage());
        try
        {
          Thread.sleep(200L);
        }
        catch (InterruptedException interrupted)
        {
        }
        attempt++;
        continue;
      }
      break;
    }
    if (openedCamera == null)
      throw new RuntimeException("Unable to open the camera");
    // Device-specific workaround: run the preview once right after opening
    if (("PC36100".equals(Build.MODEL)) && (Build.FINGERPRINT.contains("271968")))
    {
      openedCamera.startPreview();
      openedCamera.stopPreview();
    }
    // Any Throwable from building ScannerCamera8, linkage errors included, falls back to the plain
    // wrapper around the same opened camera.
    try
    {
      this.camera = new ScannerCamera8(openedCamera);
      return;
    }
    catch (Throwable t)
    {
      // Fall back to the basic camera wrapper when ScannerCamera8 cannot be used
      this.camera = new ScannerCamera(openedCamera);
    }
  }

  @Override
  public final void closeResources()
  {
    // The flash is switched off before release, so it is never left lit after the camera is handed
    // back.
    this.camera.stopPreview();
    if (this.flashLight != null)
    {
      this.flashLight.setOn(false);
      this.flashLight = null;
    }
    this.camera.release();
  }

  @Override
  protected final void dispatchMessage(Message message)
  {
    switch (message.what)
    {
    case 4100:
      // Toggling the flash is done with the preview stopped; the buffered callback is set again
      // before the preview restarts.
      if (this.flashLight != null)
      {
        this.camera.stopPreview();
        this.flashLight.setOn(((Boolean)message.obj).booleanValue());
        this.camera.setPreviewCallbackWithBuffer(this.scanner.previewCallback);
        this.camera.startPreview();
      }
      break;
    case 4101:
      stopPreviewAndNotify();
      break;
    case 4102:
      // Stops any running preview first, so the parameters below are applied to a stopped camera.
      stopPreviewAndNotify();
      try
      {
        SurfaceHolder holder = (SurfaceHolder)message.obj;
        // The two sides are reordered below, for example 480 and 800 become Point(800, 480).
        int width = message.arg1;
        int height = message.arg2;
        Camera.Parameters parameters = this.camera.getParameters();
        // Look up the preview size with the longer side first
        Point previewSize = Scanner.findBestPreviewSize(parameters, width > height ? new Point(width, height) : new Point(height, width));
        parameters.setPreviewSize(previewSize.x, previewSize.y);
        parameters.setPreviewFrameRate(15);
        if ((Build.MODEL.contains("Behold II")) && (Scanner.sdkVersion == Build.VERSION_CODES.CUPCAKE))
          parameters.set("flash-value", 1);
        else
          parameters.set("flash-value", 2);
        this.scanner.setParameterIfSupported(parameters, "flash-mode", "off");
        this.camera.setParameters(parameters);
        // scanner.previewSize is read from the same parameters object that was just applied.
        this.scanner.previewSize = parameters.getPreviewSize();
        // The old callback is removed before the new display and buffers are set up.
        this.camera.clearPreviewCallback();
        this.camera.setPreviewDisplay(holder);
        this.camera.setPreviewCallbackWithBuffer(this.scanner.previewCallback);
        this.camera.setupCallbackBuffers(parameters);
        this.camera.startPreview();
        if (this.flashLight == null)
          this.flashLight = new FlashLight(this.scanner, this.camera.camera);
        boolean supported = this.flashLight.isSupported();
        this.scanner.handler.post(new TorchStatusNotifier(this, supported));
        // Set last, so any exception above leaves capturing false and is only printed.
        this.scanner.capturing = true;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      break;
    case 4103:
      // Hands a used frame buffer back to the camera's buffer queue.
      this.camera.addCallbackBuffer((byte[])message.obj);
      break;
    case 4104:
      this.camera.autoFocus(this.scanner.autoFocusCallback);
      break;
    case 4105:
      this.camera.setOneShotPreviewCallback(this.scanner.previewCallback);
      break;
    default:
      break;
    }
  }

  private void stopPreviewAndNotify()
  {
    // This guard makes repeated stops harmless: TorchOffNotifier is posted once for each preview
    // that was running.
    if (this.scanner.capturing)
    {
      this.scanner.handler.post(new TorchOffNotifier(this));
      this.scanner.capturing = false;
      this.camera.clearPreviewCallback();
      this.camera.stopPreview();
    }
  }

  public final void requestPreview(SurfaceHolder holder, int width, int height)
  {
    // Width and height travel in arg1 and arg2, and the holder travels in obj.
    this.handler.sendMessage(this.handler.obtainMessage(4102, width, height, holder));
  }

  public final void requestStop()
  {
    this.handler.sendEmptyMessage(4101);
  }

  public final void requestAutoFocus()
  {
    this.handler.sendEmptyMessage(4104);
  }

  public final void requestOneShotPreview()
  {
    this.handler.sendEmptyMessage(4105);
  }

  public final void addCallbackBuffer(byte[] buffer)
  {
    this.handler.sendMessage(this.handler.obtainMessage(4103, buffer));
  }

  public final boolean isOpen()
  {
    if ((this.camera != null) && (!this.camera.closed()))
      return true;
    return false;
  }

  public final void setTorch(boolean on)
  {
    this.handler.sendMessage(this.handler.obtainMessage(4100, Boolean.valueOf(on)));
  }
}
