package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;

import java.awt.Color;

/**
 * Slice over interlaced RGB bytes, three consecutive bytes per pixel, with no colour mapping.
 */
class ViewableSlice$RGBInterlaced extends ViewableSlice
{
    public ViewableSlice$RGBInterlaced(byte[] pixelData, int size, int sliceNumber, int pixelCount, boolean hasNoValue,
                  MasterMainDisplayFrame jim)
        throws InvalidImageException
    {
        super(pixelData, PixelDataType.RGB_INTERLACED, size, sliceNumber, pixelCount, null, hasNoValue, jim);

    } // constructor for images with interlaced RGB data

    @Override
    public double getValue(int x, int y, ComplexMode complexMode)
    {
        // Pixel (x, y) starts at byte 3 * (pixelCount + y * tmpWidth + x). With width 10 and
        // pixelCount 0, pixel (1, 2) starts at byte 63. Outside the slice it reads as 0.0.
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
            return PixelDataType.toLuminance(((byte[])this.pixelData)[3 * (this.pixelCount + y * tmpWidth + x)],
                                             ((byte[])this.pixelData)[3 * (this.pixelCount + y * tmpWidth + x) + 1],
                                             ((byte[])this.pixelData)[3 * (this.pixelCount + y * tmpWidth + x) + 2]);
        else
            return 0.0;

    } // getValue method

    public Color getColour(int x, int y)
    {
        // & 0xff restores the 0 to 255 range from the signed bytes. Returns null outside the
        // slice.
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
            return new Color(((byte[])this.pixelData)[3 * (this.pixelCount + y * tmpWidth + x)] & 0xff,
                             ((byte[])this.pixelData)[3 * (this.pixelCount + y * tmpWidth + x) + 1] & 0xff,
                             ((byte[])this.pixelData)[3 * (this.pixelCount + y * tmpWidth + x) + 2] & 0xff);
        return null;

    } // getColour method

    @Override
    public void setPixel(Object object, int x, int y)
    {
        // Writes outside the slice are ignored. Colour components of 128 to 255 are stored as
        // negative bytes, so 200 is held as -56.
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
        {
            Color tmpColour = (Color)object;
            byte red = (byte)(tmpColour.getRed() & 0xff),
                green = (byte)(tmpColour.getGreen() & 0xff),
                blue = (byte)(tmpColour.getBlue() & 0xff);
            ((byte[])this.pixelData)[3 * (this.pixelCount + y * tmpWidth + x)] = red;
            ((byte[])this.pixelData)[3 * (this.pixelCount + y * tmpWidth + x) + 1] = green;
            ((byte[])this.pixelData)[3 * (this.pixelCount + y * tmpWidth + x) + 2] = blue;
        }
    } // setPixel

    @Override
    public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
    {
        double result[] = new double[numPixels];

        int index;
        byte[] tmpPixelData = (byte[])this.pixelData;
        // Direction 0 reads along row lineNumber from column pixelNumber. Direction 1 reads down
        // column lineNumber from row pixelNumber, stepping 3 * tmpWidth bytes. Other directions
        // give all zeros. No range check is made.
        switch (direction)
        {
            case 0:
                index = this.pixelCount + lineNumber * tmpWidth + pixelNumber;
                for (int i = index; i < index + numPixels; i++)
                    result[i - index] = PixelDataType.toLuminance(tmpPixelData[3 * i],
                                                                  tmpPixelData[3 * i + 1],
                                                                  tmpPixelData[3 * i + 2]);
                break;
            case 1:
                index = this.pixelCount + pixelNumber * tmpWidth + lineNumber;
                for (int i = 0; i < numPixels; i++)
                {
                    result[i] = PixelDataType.toLuminance(tmpPixelData[3 * index],
                                                          tmpPixelData[3 * index + 1],
                                                          tmpPixelData[3 * index + 2]);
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
        byte[] tmpPixelData = (byte[])this.pixelData;
        byte[] newPixelData = (byte[])pixelData;
        int arraySize = this.tmpWidth * this.tmpHeight;
        // This is the byte offset of this slice. The new data starts at index 0 with three bytes
        // for every pixel.
        int index = 3 * this.pixelCount;
        for (int i = 0; i < arraySize * 3; i++)
            tmpPixelData[index + i] = newPixelData[i];

    } // setPixels

    @Override
    public synchronized void updateCachedData()
    {
        byte[] tmpPixelData = (byte[])this.pixelData;
        if (this.mask != null)
        {
            int maskLength = this.mask.size();
            // The walk advances three bytes per mask entry, zeroing all three for masked-out
            // pixels. The mask is dropped afterwards so it applies only once.
            int index = 3 * this.pixelCount;
            for (int i = 0; i < maskLength; i++)
            {
                if (!this.mask.get(i))
                {
                    tmpPixelData[index] = 0;
                    tmpPixelData[index + 1] = 0;
                    tmpPixelData[index + 2] = 0;
                }
                index += 3;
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

} // ViewableSlice$RGBInterlaced class
