/*
 * Stores slide images as raw bytes by id by handing each call straight to the change-tracking
 * value index, which is set up for byte arrays.
 */
package com.melnevo.index.quality_report;

import java.util.List;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The images shown on report slides, by id. */
public class ImageSlideIndex extends ChangeTrackingValueIndexBase<byte[]> implements IGlobalIndex {

	/** Constructor. */
	public ImageSlideIndex() {
		// The class tells the base index what type of value to read back.
		super(byte[].class);
	}

	/** Returns the image with the id, or null. */
	public byte[] getSlideImage(String imageId) throws StorageException {
		return getValue(imageId);
	}

	/** Returns the ids of all images. */
	public List<String> getAllImageIds() throws StorageException {
		return getAllKeys();
	}

	/** Stores the image under the id. */
	public void storeSlideImage(String imageId, byte[] image) throws StorageException {
		setValue(imageId, image);
	}
}
