package com.velsavia.apps.perfusion;

import com.lowagie.text.DocumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.ReportGenerator;

/**
 * Class that stores the result of an iAUC DCE-MRI analysis.  This class extends AbstractDynamicContrastResult which
 * provides the report generation.
 */
class IAUCResult extends AbstractDynamicContrastResult
{
   /**
    * Constructor.
    *
    * @param fittedCurve Array of fitted curve values.
    */
   IAUCResult(float[] fittedCurve)
   {
      this(IAUCModel.newInstance(),
           fittedCurve);
   }

   /**
    * Constructor.
    *
    * @param model       the iAUC model used.
    * @param fittedCurve Array of fitted curve values.
    */
   protected IAUCResult(AbstractDynamicContrastModel model,
                        float[] fittedCurve)
   {
      // The iAUC curve is passed in the values position, with 0 in the float argument and no
      // fitted curve.
      super(model,
            fittedCurve,
            0.0f,
            (float[])null);
   }

   @Override
   public String getResultTitle()
   {
      return "iAUC DCE-MRI analysis";
   }

   @Override
   public void writeReport(ReportGenerator generator,
                           AbstractDynamicWorker worker,
                           float[] points,
                           ArterialInputFunction aif)
           throws DocumentException
   {
      // Sequence lines are added only for the sequence types that use them.
      super.addWorkerSettings(generator, worker);
      generator.addParagraph("Arterial relaxivity=" + worker.arterialRelaxivity);
      generator.addParagraph("Tissue relaxivity=" + worker.tissueRelaxivity);
      if (worker.modelParams != null)
         generator.addParagraph("ReferenceImageType=" + worker.modelParams.toString());
      if (worker.sequenceType != SequenceType.SQ)
         generator.addParagraph("Sequence delay=" +
                 LocaleIndependentFormats.TWO_DP_FORMAT.format(worker.repetitionTime * 1000.0f) + " ms");
      if (worker.sequenceType == SequenceType.FLASH)
         generator.addParagraph("Flip angle="
                 + LocaleIndependentFormats.TWO_DP_FORMAT.format(worker.flipAngle * 180.0f / Math.PI) + " degrees");
      super.addInputFunction(generator, aif, worker);
      super.addCurves(generator, points, worker);
      generator.generateReport();
   }
}
