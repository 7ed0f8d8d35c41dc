package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;

import java.awt.Color;

/**
 * Slice over RGB bytes held as three planes: all red, then all green, then all blue. Each plane is
 * one third of the whole array. pixelCount is this slice's offset within a plane.
 */
class ViewableSlice$RGBByPlane extends ViewableSlice
{
    public ViewableSlice$RGBByPlane(byte[] pixelData, int size, int sliceNumber, int pixelCount, boolean hasNoValue,
               MasterMainDisplayFrame jim)
        throws InvalidImageException
    {
        super(pixelData, PixelDataType.RGB_BY_PLANE, size, sliceNumber, pixelCount, null, hasNoValue, jim);

    } // constructor for images with RGB data stored by plane

    @Override
    public double getValue(int x, int y, ComplexMode complexMode)
    {
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
        {
            int index, planeSize;
            index = this.pixelCount + y * tmpWidth + x;
            byte[] tmpPixelData = (byte[])this.pixelData;
            // The planes span the whole array, not just this slice, so the plane size comes from
            // the array length. A 96-byte array gives planeSize 32, so the pixel at offset 21 has
            // green at 53 and blue at 85.
            planeSize = tmpPixelData.length / 3;
            return PixelDataType.toLuminance(tmpPixelData[index],
                                             tmpPixelData[index + planeSize],
                                             tmpPixelData[index + 2 * planeSize]);
        } else
            return 0.0;

    } // getValue method

    public Color getColour(int x, int y)
    {
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
        {
            int index, planeSize;
            index = this.pixelCount + y * tmpWidth + x;
            byte[] tmpPixelData = (byte[])this.pixelData;
            planeSize = tmpPixelData.length / 3;
            // & 0xff turns each signed byte back into 0 to 255. Returns null outside the slice.
            return new Color(tmpPixelData[index] & 0xff,
                             tmpPixelData[index + planeSize] & 0xff,
                             tmpPixelData[index + 2 * planeSize] & 0xff);
        } else
            return null;

    } // getColour method

    @Override
    public void setPixel(Object object, int x, int y)
    {
        // Writes outside the slice are ignored. The same offset is used in each of the three
        // planes.
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
        {
            Color tmpColour = (Color)object;
            byte red = (byte)(tmpColour.getRed() & 0xff),
                green = (byte)(tmpColour.getGreen() & 0xff),
                blue = (byte)(tmpColour.getBlue() & 0xff);
            int index, planeSize;
            index = this.pixelCount + y * tmpWidth + x;
            byte[] tmpPixelData = (byte[])this.pixelData;
            planeSize = tmpPixelData.length / 3;
            tmpPixelData[index] = red;
            tmpPixelData[index + planeSize] = green;
            tmpPixelData[index + 2 * planeSize] = blue;
        }
    } // setPixel

    @Override
    public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
    {
        double result[] = new double[numPixels];

        byte[] tmpPixelData = (byte[])this.pixelData;
        int planeSize = tmpPixelData.length / 3;
        int index;
        // Direction 0 reads along row lineNumber from column pixelNumber. Direction 1 reads down
        // column lineNumber from row pixelNumber, stepping tmpWidth. Other directions give all
        // zeros. No range check is made.
        switch (direction)
        {
            case 0:
                index = this.pixelCount + lineNumber * tmpWidth + pixelNumber;
                for (int i = index; i < index + numPixels; i++)
                    result[i - index] = PixelDataType.toLuminance(tmpPixelData[i],
                                                                  tmpPixelData[i + planeSize],
                                                                  tmpPixelData[i + 2 * planeSize]);
                break;
            case 1:
                index = this.pixelCount + pixelNumber * tmpWidth + lineNumber;
                for (int i = 0; i < numPixels; i++)
                {
                    result[i] = PixelDataType.toLuminance(tmpPixelData[index],
                                                          tmpPixelData[index + planeSize],
                                                          tmpPixelData[index + 2 * planeSize]);
                    index += tmpWidth;
                }
                break;
        }
        return result;

    } // getValues (double[])

    @Override
    public synchronized void setPixels(Object pixelData)
    {
        byte[] tmpPixelData = (byte[])this.pixelData;
        byte[] newPixelData = (byte[])pixelData;
        int arraySize = this.tmpWidth * this.tmpHeight;
        // The new data covers this slice only, with planes of arraySize bytes. The destination
        // planes are planeSize apart, so source and target use different strides. For a 4x4 slice,
        // new green starts at 16 and is stored from pixelCount + planeSize.
        int planeSize = tmpPixelData.length / 3;
        for (int index = 0; index < arraySize; index++)
        {
            tmpPixelData[this.pixelCount + index] = newPixelData[index];
            tmpPixelData[this.pixelCount + planeSize + index] = newPixelData[index + arraySize];
            tmpPixelData[this.pixelCount + 2 * planeSize + index] = newPixelData[index + 2 * arraySize];
        }
    } // setPixels

    @Override
    public synchronized void updateCachedData()
    {
        byte[] tmpPixelData = (byte[])this.pixelData;
        // Masked-out pixels are zeroed in all three planes. The mask is then dropped and the slice
        // marked dirty.
        int planeSize = tmpPixelData.length / 3;
        if (this.mask != null)
        {
            int maskLength = this.mask.size();
            for (int i = 0; i < maskLength; i++)
            {
                if (!this.mask.get(i))
                {
                    tmpPixelData[this.pixelCount + i] = 0;
                    tmpPixelData[this.pixelCount + i + planeSize] = 0;
                    tmpPixelData[this.pixelCount + i + 2 * planeSize] = 0;
                }
            }
            this.dirty = true;
            this.mask = null;
        }

    } // updateCachedData

    @Override
    public Object getRawValue(int x, int y)
    {
        return this.getColour(x, y);

    } // getRawValue

    @Override
    public Object clone()
    {
        return this.cloneSlice();

    } // clone method

} // ViewableSlice$RGBByPlane class
