/*
 * Adds nothing to LooperThread, so its handler only runs posted runnables and quits on 4099.
 */
package com.cyberix.vinscanner;

final class ScanWorkerThread extends LooperThread
{
  private ScanWorkerThread(Scanner scanner)
  {
    super(scanner, (byte) 0);
  }

  ScanWorkerThread(Scanner scanner, byte unused)
  {
    this(scanner);
  }
}
