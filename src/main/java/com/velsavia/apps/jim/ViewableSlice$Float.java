package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;

/**
 * Slice with one float per pixel, at pixelCount + y * tmpWidth + x.
 */
class ViewableSlice$Float extends ViewableSlice
{
    public ViewableSlice$Float(float[] pixelData, ColourMapping colourMapping, int size, int sliceNumber, int pixelCount,
          boolean hasNoValue, MasterMainDisplayFrame jim)
        throws InvalidImageException
    {
        super(pixelData, PixelDataType.FLOAT, size, sliceNumber, pixelCount, colourMapping, hasNoValue, jim);

    } // constructor for images with float data

    @Override
    public double getValue(int x, int y, ComplexMode complexMode)
    {
        // The float widens to double exactly. Outside the slice this returns 0.0, which looks the
        // same as a stored zero.
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
            return ((float[])this.pixelData)[this.pixelCount + y * tmpWidth + x];
        else
            return 0.0;

    } // getValue method

    public java.lang.Float getFloat(int x, int y)
    {
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
            return new java.lang.Float(((float[])this.pixelData)[this.pixelCount + y * tmpWidth + x]);
        else
            return null;

    } // getFloat method

    @Override
    public void setPixel(Object object, int x, int y)
    {
        // Writes outside the slice are ignored. The object must be a java.lang.Float.
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
            ((float[])this.pixelData)[this.pixelCount + y * tmpWidth + x] = ((java.lang.Float)object).floatValue();

    } // setPixel

    @Override
    public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
    {
        double result[] = new double[numPixels];

        float[] tmpPixelData = (float[])this.pixelData;
        int index;
        // Direction 0 reads along row lineNumber from column pixelNumber. Direction 1 reads down
        // column lineNumber from row pixelNumber, stepping tmpWidth. Other directions give all
        // zeros. No range check is made.
        switch (direction)
        {
            case 0:
                index = this.pixelCount + lineNumber * tmpWidth + pixelNumber;
                for (int i = index; i < index + numPixels; i++)
                    result[i - index] = tmpPixelData[i];
                break;
            case 1:
                index = this.pixelCount + pixelNumber * tmpWidth + lineNumber;
                for (int i = 0; i < numPixels; i++)
                {
                    result[i] = tmpPixelData[index];
                    index += tmpWidth;
                }
                break;
        }
        return result;

    } // getValues (double[])

    @Override
    public synchronized void setPixels(Object pixelData)
    {
        float[] newPixelData = (float[])pixelData;
        float[] tmpPixelData = (float[])this.pixelData;
        int arraySize = this.tmpWidth * this.tmpHeight;
        // The new data is indexed from 0 and holds exactly tmpWidth * tmpHeight values for this
        // slice.
        for (int index = 0; index < arraySize; index++)
            tmpPixelData[this.pixelCount + index] = newPixelData[index];

    } // setPixels

    @Override
    public synchronized void updateCachedData()
    {
        float[] tmpPixelData = (float[])this.pixelData;
        // Zeroes masked-out pixels, marks the slice dirty, then drops the mask so a second call
        // does nothing.
        if (this.mask != null)
        {
            int maskLength = this.mask.size();
            for (int i = 0; i < maskLength; i++)
            {
                if (!this.mask.get(i))
                    tmpPixelData[this.pixelCount + i] = 0;
            }
            this.dirty = true;
            this.mask = null;
        }

    } // updateCachedData

    @Override
    public Object getRawValue(int x, int y)
    {
        return this.getFloat(x, y);

    } // getRawValue

    @Override
    public Object clone()
    {
        return this.cloneSlice();

    } // clone method

} // ViewableSlice$Float class
