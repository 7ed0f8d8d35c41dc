package com.velsavia.multisliceimage;

import com.velsavia.image.InvalidImageException;
import com.velsavia.util.InfoList;

import java.io.IOException;

/**
 * An image that stores named information items: for the whole image, and for each element of any
 * dimension above the first two (slices and frames).
 */
public interface InfoStorer
{
	/** Returns the image-wide information list. */
	InfoList getInfoList();

	/** Returns the information list of element index of dimension dim. */
	InfoList getInfoList(int dim, int index);

	/** Appends the items of a list to the image-wide information. */
	void appendInfoList(InfoList infoList) throws IOException;

	/** Appends the items of a list to the information of element index of dimension dim. */
	void appendInfoList(InfoList infoList, int dim, int index) throws InvalidImageException;

	/** Replaces the image-wide information list. */
	void setInfoList(InfoList infoList) throws IOException;

	/** Replaces the information list of element index of dimension dim. */
	void setInfoList(InfoList infoList, int dim, int index) throws IOException;

	/** Returns the information list of a slice. */
	InfoList getSliceInfoList(int slice);

	/** Replaces the information list of a slice. */
	void setSliceInfoList(InfoList infoList, int slice) throws IOException;

	/** Returns the information list of a frame. */
	InfoList getFrameInfoList(int frame);

	/** Replaces the information list of a frame. */
	void setFrameInfoList(InfoList infoList, int frame) throws IOException;

	/** Stores an image-wide item. */
	void putInfo(String name, String value) throws IOException;

	/** Stores an image-wide integer item. */
	void putInfo(String name, int value) throws IOException;

	/** Stores an image-wide floating-point item. */
	void putInfo(String name, float value) throws IOException;

	/** Returns the value of an image-wide item. */
	String getInfo(String name) throws InfoNotFoundException;

	/** Returns the value of an item of element index of dimension dim. */
	String getInfo(String name, int dim, int index) throws InfoNotFoundException;

	/** Stores an item for element index of dimension dim. */
	void putInfo(String name, String value, int dim, int index) throws IOException;

	/** Stores an integer item for element index of dimension dim. */
	void putInfo(String name, int value, int dim, int index) throws IOException;

	/** Stores a floating-point item for element index of dimension dim. */
	void putInfo(String name, float value, int dim, int index) throws IOException;

	/** Adds the items of a list to the information of a slice. */
	void putSliceInfo(InfoList infoList, int slice) throws IOException;

	/** Stores an item for a slice. */
	void putSliceInfo(String name, String value, int slice) throws IOException;

	/** Returns the value of an item of a slice. */
	String getSliceInfo(String name, int slice) throws InfoNotFoundException;

	/** Adds the items of a list to the information of a frame. */
	void putFrameInfo(InfoList infoList, int frame) throws IOException;

	/** Stores an item for a frame. */
	void putFrameInfo(String name, String value, int frame) throws IOException;

	/** Returns the value of an item of a frame. */
	String getFrameInfo(String name, int frame) throws InfoNotFoundException;

	/** Removes an image-wide item. */
	void removeInfo(String name) throws IOException;

	/** Removes an item of element index of dimension dim. */
	void removeInfo(String name, int dim, int index) throws IOException;
}
