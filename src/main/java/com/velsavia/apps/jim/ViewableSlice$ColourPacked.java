package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;

import java.awt.Color;

/**
 * Slice over packed colour bytes, four per pixel. Only the first three are read, as red, green and
 * blue. No colour mapping is used.
 */
class ViewableSlice$ColourPacked extends ViewableSlice
{
    public ViewableSlice$ColourPacked(byte[] pixelData, int size, int sliceNumber, int pixelCount, boolean hasNoValue,
                 MasterMainDisplayFrame jim)
        throws InvalidImageException
    {
        super(pixelData, PixelDataType.COLOURPACKED, size, sliceNumber, pixelCount, null, hasNoValue, jim);

    } // constructor for images with packed colour data

    @Override
    public double getValue(int x, int y, ComplexMode complexMode)
    {
        // Pixel (x, y) starts at byte 4 * (pixelCount + y * tmpWidth + x). With width 10 and
        // pixelCount 0, pixel (1, 2) starts at byte 84. Outside the slice it reads as 0.0.
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
            return PixelDataType.toLuminance(((byte[])this.pixelData)[4 * (this.pixelCount + y * tmpWidth + x)],
                                             ((byte[])this.pixelData)[4 * (this.pixelCount + y * tmpWidth + x) + 1],
                                             ((byte[])this.pixelData)[4 * (this.pixelCount + y * tmpWidth + x) + 2]);
        else
            return 0.0;

    } // getValue method

    public Color getColour(int x, int y)
    {
        // Java bytes are signed, so & 0xff restores the 0 to 255 range: a stored -56 becomes 200.
        // Returns null outside the slice.
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
            return new Color(((byte[])this.pixelData)[4 * (this.pixelCount + y * tmpWidth + x)] & 0xff,
                             ((byte[])this.pixelData)[4 * (this.pixelCount + y * tmpWidth + x) + 1] & 0xff,
                             ((byte[])this.pixelData)[4 * (this.pixelCount + y * tmpWidth + x) + 2] & 0xff);
        return null;

    } // getColour method

    @Override
    public void setPixel(Object object, int x, int y)
    {
        // The fourth byte of the pixel is left as it was. Writes outside the slice are ignored.
        if ((x >= 0) && (x < tmpWidth) && (y >= 0) && (y < tmpHeight))
        {
            Color tmpColour = (Color)object;
            byte red = (byte)(tmpColour.getRed() & 0xff),
                green = (byte)(tmpColour.getGreen() & 0xff),
                blue = (byte)(tmpColour.getBlue() & 0xff);
            ((byte[])this.pixelData)[4 * (this.pixelCount + y * tmpWidth + x)] = red;
            ((byte[])this.pixelData)[4 * (this.pixelCount + y * tmpWidth + x) + 1] = green;
            ((byte[])this.pixelData)[4 * (this.pixelCount + y * tmpWidth + x) + 2] = blue;
        }
    } // setPixel

    @Override
    public double[] getValues(int direction, int lineNumber, int pixelNumber, int numPixels, ComplexMode complexMode)
    {
        double result[] = new double[numPixels];

        int index;
        byte[] tmpPixelData = (byte[])this.pixelData;
        // Direction 0 reads along row lineNumber from column pixelNumber. Direction 1 reads down
        // column lineNumber from row pixelNumber, stepping tmpWidth pixels, that is 4 * tmpWidth
        // bytes. Other directions give all zeros. No range check is made.
        switch (direction)
        {
            case 0:
                index = this.pixelCount + lineNumber * tmpWidth + pixelNumber;
                for (int i = index; i < index + numPixels; i++)
                    result[i - index] = PixelDataType.toLuminance(tmpPixelData[4 * i],
                                                                  tmpPixelData[4 * i + 1],
                                                                  tmpPixelData[4 * i + 2]);
                break;
            case 1:
                index = this.pixelCount + pixelNumber * tmpWidth + lineNumber;
                for (int i = 0; i < numPixels; i++)
                {
                    result[i] = PixelDataType.toLuminance(tmpPixelData[4 * index],
                                                          tmpPixelData[4 * index + 1],
                                                          tmpPixelData[4 * index + 2]);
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
        // This is the byte offset of this slice. The new data starts at index 0 with four bytes
        // for every pixel.
        int index = 4 * this.pixelCount;
        for (int i = 0; i < arraySize * 4; i++)
            tmpPixelData[index + i] = newPixelData[i];

    } // setPixels

    @Override
    public synchronized void updateCachedData()
    {
        byte[] tmpPixelData = (byte[])this.pixelData;
        if (this.mask != null)
        {
            int maskLength = this.mask.size();
            // Masked-out pixels have all four bytes zeroed, including the one never read. The mask
            // is then dropped so it applies only once.
            int index = 4 * this.pixelCount;
            for (int i = 0; i < maskLength; i++)
            {
                if (!this.mask.get(i))
                {
                    tmpPixelData[index] = 0;
                    tmpPixelData[index + 1] = 0;
                    tmpPixelData[index + 2] = 0;
                    tmpPixelData[index + 3] = 0;
                }
                index += 4;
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

} // ViewableSlice$ColourPacked class
