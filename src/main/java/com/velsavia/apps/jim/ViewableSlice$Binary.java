package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.BitSet;

/**
 * Slice over bit-per-pixel data. A set bit reads as 1.0 and a clear bit as 0.0.
 */
class ViewableSlice$Binary extends ViewableSlice
{
    public ViewableSlice$Binary(BitSet pixelData, ColourMapping colourMapping, int size, int sliceNumber, int pixelCount,
           boolean hasNoValue, MasterMainDisplayFrame jim)
        throws InvalidImageException
    {
        super(pixelData, PixelDataType.BINARY, size, sliceNumber, pixelCount, colourMapping, hasNoValue, jim);

    } // constructor for images with binary data

    @Override
    public double getValue(int x, int y, ComplexMode complexMode)
    {
        // Pixel (x, y) is bit pixelCount + y * tmpWidth + x. With width 256, pixel (3, 2) is bit
        // pixelCount + 515. Outside the slice it reads as 0.0.
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
            return ((BitSet)this.pixelData).get(pixelCount + y * tmpWidth + x) ? 1.0 : 0.0;

        return 0.0;
    }

    /**
     * Returns null rather than false outside the slice, so an off-image point differs from a clear
     * bit.
     */
    public Boolean getBoolean(int x, int y)
    {
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
            return ((BitSet)this.pixelData).get(pixelCount + y * tmpWidth + x);

        return null;
    }

    @Override
    public void setPixel(Object object, int x, int y)
    {
        // Writes outside the slice are ignored. The object must be a Boolean.
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
            ((BitSet)this.pixelData).set(this.pixelCount + y * tmpWidth + x, ((Boolean)object).booleanValue());

    } // setPixel

    @Override
    public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
    {
        double result[] = new double[numPixels];

        BitSet tmpPixelData = (BitSet)this.pixelData;

        // Direction 0 reads along row lineNumber from column pixelNumber. Direction 1 reads down
        // column lineNumber from row pixelNumber, stepping tmpWidth bits. Any other direction
        // gives all zeros. Unlike getValue, nothing here is range-checked.
        switch (direction)
        {
            case 0:
                int index = this.pixelCount + lineNumber * tmpWidth + pixelNumber;
                for (int i = index; i < index + numPixels; i++)
                    result[i - index] = tmpPixelData.get(i) ? 1.0 : 0.0;
                break;
            case 1:
                index = this.pixelCount + pixelNumber * tmpWidth + lineNumber;
                for (int i = 0; i < numPixels; i++)
                {
                    result[i] = tmpPixelData.get(index) ? 1.0 : 0.0;
                    index += tmpWidth;
                }
                break;
            default:

        }
        return result;

    } // getValues (double[])

    @Override
    public synchronized void setPixels(Object pixelData)
    {
        BitSet newPixelData = (BitSet)pixelData;
        BitSet tmpPixelData = (BitSet)this.pixelData;
        int arraySize = this.tmpWidth * this.tmpHeight;
        // The new data is indexed from 0 and holds exactly this slice's tmpWidth * tmpHeight bits.
        for (int index = 0; index < arraySize; index++)
            tmpPixelData.set(this.pixelCount + index, newPixelData.get(index));

    } // setPixels

    @Override
    public synchronized void updateCachedData()
    {
        BitSet tmpPixelData = (BitSet)this.pixelData;
        // Clears every pixel whose mask bit is unset, then drops the mask so it is applied only
        // once.
        if (this.mask != null)
        {
            int maskLength = this.mask.size();
            for (int i = 0; i < maskLength; i++)
            {
                if (!this.mask.get(i))
                    tmpPixelData.clear(this.pixelCount + i);
            }
            this.dirty = true;
            this.mask = null;
        }

    } // updateCachedData

    @Override
    public Object getRawValue(int x, int y)
    {
        return this.getBoolean(x, y);

    } // getRawValue

    @Override
    public Object clone()
    {
        return this.cloneSlice();

    } // clone method

} // ViewableSlice$Binary class
