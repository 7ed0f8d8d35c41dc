/*
 * Runs one WarpResampler.resample call on its own thread, passing the arrays and offsets given to
 * the constructor unchanged, and keeps the outcome in status so the thread that started it can
 * check the result after join().
 */
package com.velsavia.apps.diffusion;

import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;

/**
 * A MatrixWorkerThread runs one part of a WarpResampler computation and records its exit status.
 *
 */
class MatrixWorkerThread extends Thread
{
   private final WarpResampler resampler;
   private final float[] input;
   private final int inputOffset;
   private final int count;
   private final float[] secondInput;
   private final int secondOffset;
   private final float[] auxOutput;
   private final float[] output;
   String label = null;
   /**
    * Stays null until run() finishes, then NORMAL or INTERNAL_ERROR; read it only after join() so
    * the write is visible to the reading thread.
    */
   ExitStatus status;

   MatrixWorkerThread(WarpResampler resampler,
                      float[] input, int inputOffset, int count,
                      float[] secondInput, int secondOffset,
                      float[] auxOutput,
                      float[] output)
   {
      super();
      this.setName(this.getClass().getSimpleName());
      this.resampler = resampler;
      this.input = input;
      this.inputOffset = inputOffset;
      this.count = count;
      this.secondInput = secondInput;
      this.secondOffset = secondOffset;
      this.auxOutput = auxOutput;
      this.output = output;
   }

   @Override
   public void run()
   {
      try
      {
         this.resampler.resample(this.input,
                        this.inputOffset,
                        this.count,
                        this.secondInput,
                        this.secondOffset,
                        this.auxOutput,
                        this.output);
         this.status = ExitStatus.NORMAL;
      }
      catch (Throwable e)
      {
         // Catching Throwable, including Errors, hands every failure to the shared handler instead
         // of letting the thread die with an uncaught exception.
         ErrorReporter.handler.handle(e);
         this.status = ExitStatus.INTERNAL_ERROR;
      }
   }

}
